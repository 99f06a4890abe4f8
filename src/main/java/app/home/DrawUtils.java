/*
 * Static helpers for a home-screen app, grouped around five jobs: drawing small vector icons,
 * running a sleep timer, checking untrusted strings, fetching optional components, and mixing or
 * blurring colours. Icons are polylines of x,y pairs on a 24-unit grid, scaled by size/24 and
 * handed to a PaintSurface. The sleep timer keeps its state in the "premium-control" preferences:
 * scheduleSleepTimer writes the deadline and boot count, getSleepTimerRemaining reads them, and
 * recordSleepTimerResult writes the outcome message. Components are downloaded into a no-backup
 * directory and checked for size and hash, then moved into place while holding the shared static
 * lock. Signed update payloads and other inputs pass strict pattern and range checks before any
 * value is used.
 */
package app.home;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.evrozo.home.SleepTimerReceiver;

/**
 * Abstract, with only static members, so callers use it through the class name and cannot
 * instantiate it directly.
 */
public abstract class DrawUtils {
    public static final int[] levelSizes = {150, 156, 156, 132, 168};
    /**
     * Eight icons, indexed 0 to 7 by settingIcon. Each icon is a list of polylines, and each
     * polyline is a flat sequence of x,y pairs on a 24-unit grid.
     */
    public static final float[][][] iconPaths = {
        {
            {12F, 20F, 12.01F, 20F},
            {2F, 8.82F, 2.3763F, 8.4945F, 2.7631F, 8.1817F, 3.1602F, 7.8819F, 3.5669F, 7.5954F, 3.983F, 7.3225F, 4.4078F, 7.0636F, 4.841F, 6.819F, 5.2821F, 6.5888F, 5.7305F, 6.3734F, 6.1859F, 6.173F, 6.6477F, 5.9878F, 7.1153F, 5.818F, 7.5883F, 5.6638F, 8.0662F, 5.5253F, 8.5484F, 5.4029F, 9.0344F, 5.2964F, 9.5237F, 5.2062F, 10.0157F, 5.1322F, 10.5098F, 5.0745F, 11.0056F, 5.0333F, 11.5025F, 5.0086F, 12F, 5.0003F, 12.4975F, 5.0086F, 12.9944F, 5.0333F, 13.4902F, 5.0745F, 13.9843F, 5.1322F, 14.4763F, 5.2062F, 14.9656F, 5.2964F, 15.4516F, 5.4029F, 15.9338F, 5.5253F, 16.4117F, 5.6638F, 16.8847F, 5.818F, 17.3523F, 5.9878F, 17.8141F, 6.173F, 18.2695F, 6.3734F, 18.7179F, 6.5888F, 19.159F, 6.819F, 19.5922F, 7.0636F, 20.017F, 7.3225F, 20.4331F, 7.5954F, 20.8398F, 7.8819F, 21.2369F, 8.1817F, 21.6237F, 8.4945F, 22F, 8.82F},
            {5F, 12.859F, 5.3542F, 12.5283F, 5.724F, 12.2151F, 6.1085F, 11.9202F, 6.5068F, 11.6443F, 6.9181F, 11.388F, 7.3412F, 11.1519F, 7.7754F, 10.9366F, 8.2194F, 10.7426F, 8.6723F, 10.5703F, 9.1331F, 10.4202F, 9.6005F, 10.2926F, 10.0736F, 10.1877F, 10.5512F, 10.1059F, 11.0323F, 10.0474F, 11.5156F, 10.0122F, 12F, 10.0004F, 12.4844F, 10.0122F, 12.9677F, 10.0474F, 13.4488F, 10.1059F, 13.9264F, 10.1877F, 14.3995F, 10.2926F, 14.8669F, 10.4202F, 15.3277F, 10.5703F, 15.7806F, 10.7426F, 16.2246F, 10.9366F, 16.6588F, 11.1519F, 17.0819F, 11.388F, 17.4932F, 11.6443F, 17.8915F, 11.9202F, 18.276F, 12.2151F, 18.6458F, 12.5283F, 19F, 12.859F},
            {8.5F, 16.429F, 8.862F, 16.1071F, 9.2534F, 15.8216F, 9.6706F, 15.5755F, 10.1097F, 15.3708F, 10.5665F, 15.2096F, 11.0368F, 15.0934F, 11.5161F, 15.0232F, 12F, 14.9997F, 12.4839F, 15.0232F, 12.9632F, 15.0934F, 13.4335F, 15.2096F, 13.8903F, 15.3708F, 14.3294F, 15.5755F, 14.7466F, 15.8216F, 15.138F, 16.1071F, 15.5F, 16.429F}
        },
        {
            {7F, 7F, 17F, 17F, 12F, 22F, 12F, 2F, 17F, 7F, 7F, 17F}
        },
        {
            {12F, 12F, 12F, 10F}, {12F, 18F, 12F, 16F}, {16F, 12F, 16F, 10F}, {16F, 18F, 16F, 16F}, {2F, 11F, 3.5F, 11F}, {20F, 18F, 20F, 16F}, {20.5F, 11F, 22F, 11F}, {4F, 18F, 4F, 16F}, {8F, 12F, 8F, 10F}, {8F, 18F, 8F, 16F},
            {4F, 6F, 20F, 6F, 20.445F, 6.0501F, 20.8678F, 6.1981F, 21.247F, 6.4363F, 21.5637F, 6.753F, 21.8019F, 7.1322F, 21.9499F, 7.555F, 22F, 8F, 22F, 14F, 21.9499F, 14.445F, 21.8019F, 14.8678F, 21.5637F, 15.247F, 21.247F, 15.5637F, 20.8678F, 15.8019F, 20.445F, 15.9499F, 20F, 16F, 4F, 16F, 3.555F, 15.9499F, 3.1322F, 15.8019F, 2.753F, 15.5637F, 2.4363F, 15.247F, 2.1981F, 14.8678F, 2.0501F, 14.445F, 2F, 14F, 2F, 8F, 2.0501F, 7.555F, 2.1981F, 7.1322F, 2.4363F, 6.753F, 2.753F, 6.4363F, 3.1322F, 6.1981F, 3.555F, 6.0501F, 4F, 6F}
        },
        {
            {20.985F, 12.486F, 20.9443F, 12.9835F, 20.876F, 13.4781F, 20.7805F, 13.968F, 20.6579F, 14.452F, 20.5087F, 14.9284F, 20.3332F, 15.3957F, 20.1322F, 15.8527F, 19.9061F, 16.2978F, 19.6557F, 16.7296F, 19.3817F, 17.1469F, 19.085F, 17.5484F, 18.7665F, 17.9328F, 18.4272F, 18.299F, 18.0681F, 18.6458F, 17.6903F, 18.9721F, 17.2951F, 19.277F, 16.8835F, 19.5595F, 16.4569F, 19.8188F, 16.0165F, 20.054F, 15.5638F, 20.2644F, 15.1002F, 20.4494F, 14.6269F, 20.6084F, 14.1456F, 20.7409F, 13.6577F, 20.8465F, 13.1647F, 20.9249F, 12.6681F, 20.9759F, 12.1695F, 20.9992F, 11.6703F, 20.9949F, 11.1721F, 20.9629F, 10.6764F, 20.9033F, 10.1849F, 20.8163F, 9.6989F, 20.7022F, 9.2199F, 20.5613F, 8.7496F, 20.3941F, 8.2892F, 20.2011F, 7.8402F, 19.9828F, 7.404F, 19.74F, 6.982F, 19.4734F, 6.5754F, 19.1838F, 6.1855F, 18.8721F, 5.8134F, 18.5392F, 5.4604F, 18.1862F, 5.1275F, 17.8142F, 4.8157F, 17.4243F, 4.5261F, 17.0177F, 4.2594F, 16.5957F, 4.0165F, 16.1596F, 3.7982F, 15.7106F, 3.6052F, 15.2503F, 3.4379F, 14.7799F, 3.297F, 14.301F, 3.1828F, 13.815F, 3.0958F, 13.3235F, 3.0362F, 12.8278F, 3.0041F, 12.3296F, 2.9997F, 11.8304F, 3.023F, 11.3318F, 3.0739F, 10.8352F, 3.1523F, 10.3422F, 3.2578F, 9.8542F, 3.3903F, 9.3729F, 3.5493F, 8.8997F, 3.7342F, 8.436F, 3.9446F, 7.9833F, 4.1797F, 7.5429F, 4.4389F, 7.1163F, 4.7214F, 6.7047F, 5.0262F, 6.3093F, 5.3525F, 5.9315F, 5.6993F, 5.5724F, 6.0654F, 5.233F, 6.4498F, 4.9145F, 6.8512F, 4.6178F, 7.2685F, 4.3438F, 7.7004F, 4.0933F, 8.1454F, 3.8672F, 8.6023F, 3.6661F, 9.0697F, 3.4906F, 9.5461F, 3.3413F, 10.03F, 3.2187F, 10.5199F, 3.1231F, 11.0145F, 3.0548F, 11.512F, 3.014F, 11.7759F, 3.082F, 11.9455F, 3.2786F, 11.9988F, 3.5437F, 11.914F, 3.817F, 11.6721F, 4.2415F, 11.4656F, 4.6843F, 11.2958F, 5.1425F, 11.1638F, 5.6129F, 11.0705F, 6.0925F, 11.0166F, 6.5781F, 11.0024F, 7.0665F, 11.0279F, 7.5544F, 11.0931F, 8.0387F, 11.1974F, 8.516F, 11.3402F, 8.9832F, 11.5206F, 9.4373F, 11.7373F, 9.8752F, 11.989F, 10.294F, 12.2739F, 10.691F, 12.5901F, 11.0634F, 12.9356F, 11.4089F, 13.308F, 11.7251F, 13.705F, 12.01F, 14.1238F, 12.2617F, 14.5617F, 12.4784F, 15.0158F, 12.6588F, 15.483F, 12.8016F, 15.9603F, 12.9059F, 16.4446F, 12.9711F, 16.9325F, 12.9966F, 17.4209F, 12.9824F, 17.9065F, 12.9285F, 18.3861F, 12.8352F, 18.8565F, 12.7032F, 19.3147F, 12.5334F, 19.7575F, 12.3269F, 20.182F, 12.085F, 20.4557F, 12F, 20.7207F, 12.053F, 20.9172F, 12.2223F, 20.985F, 12.486F}
        },
        {
            {11F, 4.702F, 10.8809F, 4.3109F, 10.5647F, 4.0516F, 10.1577F, 4.0115F, 9.797F, 4.204F, 6.413F, 7.587F, 6.1997F, 7.7629F, 5.9559F, 7.8934F, 5.6912F, 7.9735F, 5.416F, 8F, 3F, 8F, 2.6173F, 8.0761F, 2.2929F, 8.2929F, 2.0761F, 8.6173F, 2F, 9F, 2F, 15F, 2.0761F, 15.3827F, 2.2929F, 15.7071F, 2.6173F, 15.9239F, 3F, 16F, 5.416F, 16F, 5.6912F, 16.0265F, 5.9559F, 16.1066F, 6.1997F, 16.2371F, 6.413F, 16.413F, 9.796F, 19.797F, 10.1572F, 19.9904F, 10.5649F, 19.9503F, 10.8815F, 19.6902F, 11F, 19.298F, 11F, 4.702F},
            {16F, 9F, 16.2769F, 9.41F, 16.512F, 9.8455F, 16.7028F, 10.302F, 16.8476F, 10.7751F, 16.945F, 11.2602F, 16.9939F, 11.7526F, 16.9939F, 12.2474F, 16.945F, 12.7398F, 16.8476F, 13.2249F, 16.7028F, 13.698F, 16.512F, 14.1545F, 16.2769F, 14.59F, 16F, 15F},
            {19.364F, 18.364F, 19.6992F, 18.0101F, 20.0148F, 17.6386F, 20.3098F, 17.2506F, 20.5833F, 16.8471F, 20.8346F, 16.4295F, 21.0629F, 15.9988F, 21.2676F, 15.5565F, 21.448F, 15.1036F, 21.6036F, 14.6417F, 21.734F, 14.1721F, 21.8388F, 13.696F, 21.9177F, 13.215F, 21.9704F, 12.7304F, 21.9968F, 12.2437F, 21.9968F, 11.7563F, 21.9704F, 11.2696F, 21.9177F, 10.785F, 21.8388F, 10.304F, 21.734F, 9.8279F, 21.6036F, 9.3583F, 21.448F, 8.8964F, 21.2676F, 8.4435F, 21.0629F, 8.0012F, 20.8346F, 7.5705F, 20.5833F, 7.1529F, 20.3098F, 6.7494F, 20.0148F, 6.3614F, 19.6992F, 5.9899F, 19.364F, 5.636F}
        },
        {
            {12F, 2F, 12F, 4F}, {4.93F, 4.93F, 6.34F, 6.34F}, {20F, 12F, 22F, 12F}, {19.07F, 4.93F, 17.66F, 6.34F},
            {15.947F, 12.65F, 15.9964F, 12.1788F, 15.9896F, 11.7051F, 15.927F, 11.2354F, 15.8092F, 10.7765F, 15.638F, 10.3348F, 15.4158F, 9.9163F, 15.1456F, 9.5271F, 14.8314F, 9.1726F, 14.4774F, 8.8577F, 14.0886F, 8.5868F, 13.6706F, 8.3638F, 13.2291F, 8.1919F, 12.7704F, 8.0733F, 12.3009F, 8.0098F, 11.8272F, 8.0022F, 11.3559F, 8.0507F, 10.8937F, 8.1546F, 10.4469F, 8.3125F, 10.022F, 8.522F},
            {13F, 22F, 7F, 22F, 6.5105F, 21.9759F, 6.0257F, 21.9039F, 5.5502F, 21.7849F, 5.0888F, 21.6199F, 4.6456F, 21.4105F, 4.2251F, 21.1587F, 3.8313F, 20.8669F, 3.468F, 20.538F, 3.1386F, 20.1751F, 2.8463F, 19.7817F, 2.5939F, 19.3616F, 2.3838F, 18.9188F, 2.2182F, 18.4575F, 2.0984F, 17.9822F, 2.0258F, 17.4975F, 2.001F, 17.008F, 2.0243F, 16.5185F, 2.0953F, 16.0336F, 2.2135F, 15.5579F, 2.3777F, 15.0961F, 2.5863F, 14.6526F, 2.8373F, 14.2317F, 3.1284F, 13.8373F, 3.4566F, 13.4734F, 3.8189F, 13.1433F, 4.2118F, 12.8503F, 4.6315F, 12.5971F, 5.0739F, 12.3863F, 5.5349F, 12.2198F, 6.0099F, 12.0992F, 6.4945F, 12.0257F, 6.9839F, 12F, 7.4735F, 12.0224F, 7.9586F, 12.0925F, 8.4344F, 12.2099F, 8.8965F, 12.3732F, 9.3404F, 12.581F, 9.7618F, 12.8313F, 10.1567F, 13.1216F, 10.5212F, 13.4492F, 10.8519F, 13.8109F, 11.1457F, 14.2032F, 11.3996F, 14.6225F, 11.6112F, 15.0645F, 11.7786F, 15.5252F, 11.9F, 16F, 13F, 16F, 13.4938F, 16.0409F, 13.9741F, 16.1625F, 14.4278F, 16.3616F, 14.8426F, 16.6326F, 15.2072F, 16.9682F, 15.5115F, 17.3592F, 15.7473F, 17.7949F, 15.9082F, 18.2635F, 15.9898F, 18.7523F, 15.9898F, 19.2477F, 15.9082F, 19.7365F, 15.7473F, 20.2051F, 15.5115F, 20.6408F, 15.2072F, 21.0318F, 14.8426F, 21.3674F, 14.4278F, 21.6384F, 13.9741F, 21.8375F, 13.4938F, 21.9591F, 13F, 22F}
        },
        {
            {10F, 5F, 3F, 5F}, {12F, 19F, 3F, 19F}, {14F, 3F, 14F, 7F}, {16F, 17F, 16F, 21F}, {21F, 12F, 12F, 12F}, {21F, 19F, 16F, 19F}, {21F, 5F, 14F, 5F}, {8F, 10F, 8F, 14F}, {8F, 12F, 3F, 12F}
        },
        {
            {14F, 17F, 5F, 17F}, {19F, 7F, 10F, 7F},
            {14F, 17F, 14.0409F, 17.4938F, 14.1625F, 17.9741F, 14.3616F, 18.4278F, 14.6326F, 18.8426F, 14.9682F, 19.2072F, 15.3592F, 19.5115F, 15.7949F, 19.7473F, 16.2635F, 19.9082F, 16.7523F, 19.9898F, 17.2477F, 19.9898F, 17.7365F, 19.9082F, 18.2051F, 19.7473F, 18.6408F, 19.5115F, 19.0318F, 19.2072F, 19.3674F, 18.8426F, 19.6384F, 18.4278F, 19.8375F, 17.9741F, 19.9591F, 17.4938F, 20F, 17F, 19.9591F, 16.5062F, 19.8375F, 16.0259F, 19.6384F, 15.5722F, 19.3674F, 15.1574F, 19.0318F, 14.7928F, 18.6408F, 14.4885F, 18.2051F, 14.2527F, 17.7365F, 14.0918F, 17.2477F, 14.0102F, 16.7523F, 14.0102F, 16.2635F, 14.0918F, 15.7949F, 14.2527F, 15.3592F, 14.4885F, 14.9682F, 14.7928F, 14.6326F, 15.1574F, 14.3616F, 15.5722F, 14.1625F, 16.0259F, 14.0409F, 16.5062F, 14F, 17F},
            {4F, 7F, 4.0409F, 7.4938F, 4.1625F, 7.9741F, 4.3616F, 8.4278F, 4.6326F, 8.8426F, 4.9682F, 9.2072F, 5.3592F, 9.5115F, 5.7949F, 9.7473F, 6.2635F, 9.9082F, 6.7523F, 9.9898F, 7.2477F, 9.9898F, 7.7365F, 9.9082F, 8.2051F, 9.7473F, 8.6408F, 9.5115F, 9.0318F, 9.2072F, 9.3674F, 8.8426F, 9.6384F, 8.4278F, 9.8375F, 7.9741F, 9.9591F, 7.4938F, 10F, 7F, 9.9591F, 6.5062F, 9.8375F, 6.0259F, 9.6384F, 5.5722F, 9.3674F, 5.1574F, 9.0318F, 4.7928F, 8.6408F, 4.4885F, 8.2051F, 4.2527F, 7.7365F, 4.0918F, 7.2477F, 4.0102F, 6.7523F, 4.0102F, 6.2635F, 4.0918F, 5.7949F, 4.2527F, 5.3592F, 4.4885F, 4.9682F, 4.7928F, 4.6326F, 5.1574F, 4.3616F, 5.5722F, 4.1625F, 6.0259F, 4.0409F, 6.5062F, 4F, 7F}
        }
    };
    /**
     * A single flat sequence of x,y pairs in the same 24-unit coordinate range; it starts and ends
     * at (20,13).
     */
    public static final float[] iconPathPoints = {20F, 13F, 19.874F, 14.576F, 19.513F, 15.979F, 18.939F, 17.22F, 18.175F, 18.312F, 17.246F, 19.267F, 16.175F, 20.096F, 14.984F, 20.812F, 13.698F, 21.426F, 12.34F, 21.95F, 12.267F, 21.972F, 12.192F, 21.988F, 12.117F, 21.998F, 12.042F, 22.003F, 11.966F, 22.002F, 11.891F, 21.995F, 11.816F, 21.982F, 11.743F, 21.964F, 11.67F, 21.94F, 10.309F, 21.419F, 9.02F, 20.807F, 7.828F, 20.093F, 6.755F, 19.265F, 5.826F, 18.312F, 5.062F, 17.22F, 4.487F, 15.979F, 4.126F, 14.576F, 4F, 13F, 4F, 6F, 4.016F, 5.82F, 4.063F, 5.651F, 4.137F, 5.495F, 4.235F, 5.356F, 4.356F, 5.235F, 4.495F, 5.137F, 4.651F, 5.063F, 4.82F, 5.016F, 5F, 5F, 5.683F, 4.957F, 6.394F, 4.832F, 7.12F, 4.633F, 7.852F, 4.366F, 8.58F, 4.04F, 9.293F, 3.661F, 9.981F, 3.236F, 10.634F, 2.774F, 11.24F, 2.28F, 11.393F, 2.169F, 11.558F, 2.086F, 11.731F, 2.031F, 11.91F, 2.003F, 12.09F, 2.003F, 12.269F, 2.031F, 12.442F, 2.086F, 12.607F, 2.169F, 12.76F, 2.28F, 13.369F, 2.776F, 14.023F, 3.24F, 14.711F, 3.665F, 15.424F, 4.044F, 16.151F, 4.369F, 16.882F, 4.635F, 17.608F, 4.833F, 18.317F, 4.957F, 19F, 5F, 19.18F, 5.016F, 19.349F, 5.063F, 19.505F, 5.137F, 19.644F, 5.235F, 19.765F, 5.356F, 19.863F, 5.495F, 19.937F, 5.651F, 19.984F, 5.82F, 20F, 6F, 20F, 13F, 20F, 13F};
    /**
     * Held by downloadComponent around each check, delete and final move of a target file, so two
     * downloads of the same file cannot interleave those steps.
     */
    public static final Object lock = new Object();

    /**
     * Returns the milliseconds left until the stored deadline, or 0 when no timer applies. The
     * deadline only counts if it was saved during the current boot. Example: a stored deadline of
     * 600000 with elapsedRealtime at 540000 returns 60000.
     */
    public static long getSleepTimerRemaining(Context context) {
        SharedPreferences storage = context.getSharedPreferences("premium-control", 0);
        long end = storage.getLong("sleep-elapsed", 0L);
        // The default of -2 differs from the -1 used when the system boot count is missing, so a
        // timer that was never saved cannot match the current boot.
        int boot = storage.getInt("sleep-boot", -2);
        // elapsedRealtime restarts at each boot, so a deadline saved before a reboot would be
        // meaningless now; a different boot count therefore means no timer.
        if (boot != Settings.Global.getInt(context.getContentResolver(), "boot_count", -1)) return 0L;
        // A deadline already in the past gives 0 rather than a negative value.
        return Math.max(0L, end - SystemClock.elapsedRealtime());
    }

    /**
     * Synchronized on the class together with recordSleepTimerResult, so scheduling and result
     * recording never touch the preferences at the same time.
     */
    public static synchronized void scheduleSleepTimer(Context context, int minutes) {
        // Accepts 1 to 180 minutes only; values outside that range are rejected before any alarm
        // is set.
        if (minutes < 1 || minutes > 180) throw new IllegalArgumentException("Timer is not available");
        AlarmManager manager = (AlarmManager) context.getSystemService("alarm");
        // From API 31, exact alarms need the app to be allowed to schedule them; without that
        // permission the timer is refused instead of falling back to an inexact alarm.
        if (manager == null || Build.VERSION.SDK_INT >= 31 && !manager.canScheduleExactAlarms())
            throw new IllegalArgumentException("Timer is not available");
        // Uses long arithmetic so minutes times 60000 cannot overflow int. For example, 180
        // minutes gives 10800000 ms after now.
        long when = SystemClock.elapsedRealtime() + minutes * 60_000L;
        AlarmManager service = (AlarmManager) context.getSystemService("alarm");
        // Alarm type 2 with a trigger time on the elapsed-realtime clock computed above. The
        // deadline also rides in the intent extras so the receiver can read it.
        service.setExactAndAllowWhileIdle(2, when, sleepTimerIntent(context, when));
        // Saves the deadline and the current boot count, and clears any earlier attempt id and
        // error message. A result for an older attempt then fails the id check in
        // recordSleepTimerResult.
        SharedPreferences.Editor editor = context.getSharedPreferences("premium-control", 0).edit()
                .putLong("sleep-elapsed", when)
                .putInt("sleep-boot", Settings.Global.getInt(context.getContentResolver(), "boot_count", -1))
                .remove("sleep-attempt").remove("power-error");
        // commit is synchronous and reports failure. If the state cannot be saved, the alarm that
        // was just set is cancelled so no timer runs that getSleepTimerRemaining cannot see.
        if (!editor.commit()) {
            // PendingIntent matching ignores extras, so an intent built with deadline 0 still
            // identifies the alarm set above and cancels it.
            service.cancel(sleepTimerIntent(context, 0L));
            throw new IllegalStateException("Timer state was not saved");
        }
    }

    /**
     * Stores a user-facing result message only when id equals the pending "sleep-attempt" value,
     * then removes that value so a repeated call for the same id changes nothing.
     */
    public static synchronized void recordSleepTimerResult(Context context, long id, boolean success) {
        SharedPreferences storage = context.getSharedPreferences("premium-control", 0);
        if (storage.getLong("sleep-attempt", 0L) != id) return;
        // Chooses one of two fixed messages by success, stored under "power-error" for display
        // elsewhere.
        storage.edit().remove("sleep-attempt").putString("power-error", success
                ? "Таймер: команда ожидания принята. Состояние питания ТВ не проверено."
                : "Таймер: ожидание не подтверждено. Проверьте локальное подключение; автоматического повтора не будет.")
                .commit();
    }

    /**
     * Builds the broadcast to SleepTimerReceiver with request code 71. FLAG_UPDATE_CURRENT
     * replaces the deadline extra on an existing intent, and FLAG_IMMUTABLE stops other apps from
     * altering it.
     */
    public static PendingIntent sleepTimerIntent(Context context, long when) {
        return PendingIntent.getBroadcast(context, 71, new Intent(context, SleepTimerReceiver.class)
                .setAction("ru.evrozo.home.SLEEP_TIMER").putExtra("deadline", when),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Mixes overlay over base per RGB channel with weight overlayAlpha out of 255 and returns an
     * opaque colour. Adding 127 before dividing by 255 rounds to nearest. Example: black over
     * white at 128 gives (255*128+127)/255 = 128 in each channel.
     */
    public static int blendColor(int base, int overlay, int overlayAlpha) {
        int inverse = 255 - overlayAlpha;
        int red = ((base >> 16 & 255) * inverse + (overlay >> 16 & 255) * overlayAlpha + 127) / 255;
        int green = ((base >> 8 & 255) * inverse + (overlay >> 8 & 255) * overlayAlpha + 127) / 255;
        int blue = ((base & 255) * inverse + (overlay & 255) * overlayAlpha + 127) / 255;
        // The alpha bytes of both inputs are ignored; the result is always fully opaque.
        return 0xff000000 | red << 16 | green << 8 | blue;
    }

    /**
     * Draws four 7-unit squares at grid corners (3,3), (14,3), (14,14) and (3,14), scaled from the
     * 24-unit grid to size.
     */
    public static void appPlaceholder(PaintSurface canvas, float x, float y, float size, int color) {
        float scale = size / 24F;
        float dot = scale * 7F;
        // Each call passes the square's scaled origin and side, then scale, 0, the colour and a
        // stroke width of 1.65 grid units.
        for (float[] point : new float[][]{{3, 3}, {14, 3}, {14, 14}, {3, 14}})
            canvas.drawBitmap(x + point[0] * scale, y + point[1] * scale, dot, dot, scale, 0,
                    color, 1.65F * scale);
    }

    public static void updateIcon(PaintSurface canvas, float x, float y, float size, int color) {
        float scale = size / 24F;
        // Four polylines of x,y pairs on the 24-unit grid: two short three-point strokes and two
        // longer curves.
        float[][] points = {{20, 11, 20, 4, 17, 7}, {4, 13, 4, 20, 7, 17}, {4.9F, 9, 5.7F, 7.2F, 7, 5.8F, 8.7F, 4.9F, 10.6F, 4.5F, 12.5F, 4.5F, 14.4F, 5, 16.1F, 5.9F, 17.4F, 7.1F, 20, 9},
                {19.1F, 15, 18.3F, 16.8F, 17, 18.2F, 15.3F, 19.1F, 13.4F, 19.5F, 11.5F, 19.5F, 9.6F, 19, 7.9F, 18.1F, 6.6F, 16.9F, 4, 15}};
        // Every polyline uses the same origin, scale and stroke width of 1.65 grid units.
        for (float[] point : points) canvas.drawPolyline(point, x, y, scale, color, 1.65F * scale);
    }

    /**
     * Accepts only one exact link shape and otherwise throws IOException. A URISyntaxException can
     * also escape for text that does not parse as a URI.
     */
    public static void validatePaymentLink(String value) throws java.io.IOException, java.net.URISyntaxException {
        // The length check runs before parsing, so overlong input is never parsed.
        if (value == null || value.length() > 180) throw new java.io.IOException("Invalid payment link");
        java.net.URI uri = new java.net.URI(value);
        // Requires scheme https, the fixed host, no port, user info, query or fragment, and a path
        // ending in a 40 to 64 character token of letters, digits, '_' or '-'. The last test
        // rebuilds the link from its parts, so any other spelling that parses to the same parts is
        // rejected.
        if (!"https".equals(uri.getScheme()) || !"app.example".equals(uri.getHost()) || uri.getPort() != -1
                || uri.getUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                || !uri.getRawPath().matches("/payments/yookassa/premium/[A-Za-z0-9_-]{40,64}")
                || !value.equals("https://app.example" + uri.getRawPath()))
            throw new java.io.IOException("Invalid payment link");
    }

    /**
     * Stops work by throwing InterruptedException when the thread is interrupted or the cancel
     * flag is set. isInterrupted does not clear the interrupt flag.
     */
    public static void throwIfCancelled(ConditionCheck isCancelled) throws InterruptedException {
        // ConditionCheck.target must hold an AtomicBoolean; any other type fails the cast with
        // ClassCastException.
        if (Thread.currentThread().isInterrupted() || ((AtomicBoolean) isCancelled.target).get()) throw new InterruptedException();
    }

    /**
     * Builds the exact ASCII bytes to be signed or compared for a license request. It rejects
     * anything outside nine fixed actions, a 40 to 64 character token, and a 64-character
     * lowercase hex key id.
     */
    public static byte[] buildLicenseProof(String action, String token, String keyId) throws java.io.IOException {
        if (!("checkout".equals(action) || "refresh".equals(action) || "restore_link".equals(action)
                || "purchase_link".equals(action) || "cinema".equals(action) || "weather_search".equals(action)
                || "weather_nearest".equals(action) || "weather".equals(action) || "premium_update".equals(action))
                || token == null || !token.matches("[A-Za-z0-9_-]{40,64}") || keyId == null
                || !keyId.matches("[a-f0-9]{64}"))
            throw new java.io.IOException("Invalid proof");
        // The fields are joined with newlines. None of the checked fields can contain a newline,
        // so each field keeps its own line.
        return ("evrozo-license-v1\nlive\n" + action + "\n" + token + "\n" + keyId)
                .getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    /**
     * Measures SHA-256 hashing of 8 KiB blocks against copying of 1 MiB blocks over five rounds of
     * about 30 ms each, so at least about 300 ms in total. It returns the counts and elapsed
     * nanoseconds for TimeRatio to compare.
     */
    public static TimeRatio runBenchmark(ConditionCheck isCancelled) throws InterruptedException, NoSuchAlgorithmException {
        throwIfCancelled(isCancelled);
        // Buffers are allocated once, outside the timed loops, so allocation does not count in the
        // timings.
        byte[] small = new byte[8 * 1024]; byte[] large = new byte[1024 * 1024];
        byte[] largeOut = new byte[1024 * 1024]; long hashes = 0, hashNs = 0, copies = 0, copyNs = 0;
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        // The two kinds of work alternate each round, so slow periods on the device affect both
        // measurements.
        for (int second = 0; second < 5; second++) {
            long start = System.nanoTime();
            do {
                throwIfCancelled(isCancelled);
                // The first byte changes every iteration so no two hashed inputs are the same.
                small[0] = (byte) hashes; digest.update(small); digest.digest();
                hashes += 1;
            } while (System.nanoTime() - start < 30_000_000L);
            // Time is read after the loop ends, so the last iteration's overshoot past 30 ms
            // counts in hashNs, in step with the hashes counted.
            hashNs += System.nanoTime() - start;
            start = System.nanoTime();
            do {
                throwIfCancelled(isCancelled);
                large[0] = (byte) copies; System.arraycopy(large, 0, largeOut, 0, large.length);
                copies += 1;
            } while (System.nanoTime() - start < 30_000_000L);
            copyNs += System.nanoTime() - start;
        }
        throwIfCancelled(isCancelled);
        // A final cancel check means a late cancel throws instead of returning a result.
        return new TimeRatio(hashes, hashNs, copies, copyNs);
    }

    /**
     * icon must be 0 to 7, the indexes of iconPaths; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void settingIcon(PaintSurface canvas, int icon, float x, float y, float size, int color) {
        for (float[] path : iconPaths[icon]) canvas.drawPolyline(path, x, y, size / 24F, color, 1.65F * size / 24F);
    }

    /**
     * Appends a ChannelInfo for one resolved activity and skips entries that lack activity or
     * application info. channels is a raw list and receives ChannelInfo objects.
     */
    public static void addResolvedActivity(java.util.ArrayList channels, ResolveInfo info) {
        if (info == null || info.activityInfo == null || info.activityInfo.applicationInfo == null) return;
        android.content.pm.ActivityInfo activity = info.activityInfo;
        int flags = activity.applicationInfo.flags;
        // Counts as a system app if it is preinstalled or an updated preinstalled app.
        boolean system = (flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        // Enabled only when both the activity and its application are enabled and application flag
        // bit 0x40000000 is clear.
        boolean enabled = activity.enabled && activity.applicationInfo.enabled && (flags & 0x40000000) == 0;
        channels.add(new ChannelInfo(activity.packageName, activity.name, activity.targetActivity, system,
                enabled, activity.exported));
    }

    /**
     * Returns the "optional-packs-v1" folder in no-backup storage and creates it when missing. It
     * fails if the path is a symbolic link or cannot be made a directory.
     */
    public static java.io.File getComponentDir(Context context) throws java.io.IOException {
        java.io.File dir = new java.io.File(context.getNoBackupFilesDir(), "optional-packs-v1");
        if (java.nio.file.Files.isSymbolicLink(dir.toPath()) || !dir.isDirectory() && !dir.mkdirs())
            throw new java.io.IOException("Не удалось подготовить место для компонента");
        return dir;
    }

    /**
     * Returns a verified component file, downloading it only when no valid copy exists. The target
     * name is built from key, name and size, and key also serves as the expected hash. Data goes
     * to a temp file in the same folder, is checked for size and hash, then moves atomically to
     * the target, which is made read-only.
     */
    public static java.io.File downloadComponent(Context context, String key, String name, long size,
                                          AtomicBoolean isCancelled) throws java.io.IOException {
        String file = HomeUtils.buildFileName(key, name, size); java.io.File dir = getComponentDir(context);
        java.io.File target = new java.io.File(dir, file);
        // The existence check and any delete happen under the lock, so a concurrent download
        // cannot finish its move in between. A valid existing file returns at once with no network
        // use.
        synchronized (lock) {
            throwIfAborted(isCancelled);
            // A symbolic link at the target counts as present, and isValidComponent rejects it, so
            // it is deleted rather than followed.
            if (target.exists() || java.nio.file.Files.isSymbolicLink(target.toPath())) {
                if (isValidComponent(target, size, key, isCancelled)) return target;
                if (!target.delete()) throw new java.io.IOException("Не удалось заменить повреждённый компонент");
            }
        }
        // Requires free space of twice the size plus 16 MiB. Example: a 50 MiB component needs 116
        // MiB available.
        if (new android.os.StatFs(dir.getPath()).getAvailableBytes() < size * 2 + 16L * 1024 * 1024)
            throw new java.io.IOException("Недостаточно места для загрузки");
        // The temp file sits in the target folder so the later ATOMIC_MOVE stays within one file
        // system.
        java.io.File temp = java.io.File.createTempFile("pending-", name, dir);
        HttpURLConnection connection = null; Timer guard = null;
        try {
            // Uses no proxy, does not follow redirects and does not use caches. A redirect
            // therefore arrives as a non-200 code and fails below.
            connection = (HttpURLConnection) new java.net.URL("https://app.example/components/v1/" +
                    HomeUtils.buildFileName(key, name, size)).openConnection(Proxy.NO_PROXY);
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
            // Asking for identity encoding makes the byte count equal the file size, which both
            // the length checks and the hash depend on.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // A 150-second overall deadline on the elapsed-realtime clock covers the whole
            // transfer, separately from the per-read and connect timeouts.
            long deadline = SystemClock.elapsedRealtime() + 150_000L;
            guard = new Timer("home-component-deadline", true);
            // A daemon timer runs ConnectionTimeout every 250 ms from 250 ms on, with the cancel
            // flag, deadline and connection. The finally block cancels it.
            guard.schedule(new ConnectionTimeout(isCancelled, deadline, connection), 250, 250);
            throwIfAborted(isCancelled);
            // Any status other than 200, including 3xx, 4xx and 5xx, ends the download.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new java.io.IOException("Не удалось скачать компонент. Проверьте интернет и повторите выбор");
            String encoding = connection.getHeaderField("Content-Encoding");
            if (encoding != null && !encoding.equalsIgnoreCase("identity"))
                throw new java.io.IOException("Неожиданный формат компонента");
            // A missing length is -1 and is allowed; the byte count in the read loop then enforces
            // the limit.
            long contentLength = connection.getContentLengthLong();
            if (contentLength >= 0 && contentLength != size)
                throw new java.io.IOException("Размер компонента не совпал");
            try (java.io.InputStream input = connection.getInputStream();
                 java.io.FileOutputStream output = new java.io.FileOutputStream(temp)) {
                byte[] buffer = new byte[32 * 1024]; long downloaded = 0; int count;
                // Each chunk is checked for cancel, deadline and overflow before it is written, so
                // the temp file never grows past size.
                while ((count = input.read(buffer)) != -1) {
                    throwIfAborted(isCancelled);
                    if (SystemClock.elapsedRealtime() >= deadline)
                        throw new InterruptedIOException("Загрузка заняла слишком долго");
                    downloaded += count;
                    if (downloaded > size) throw new java.io.IOException("Компонент больше ожидаемого");
                    output.write(buffer, 0, count);
                }
                // Forces the data to storage before it is hashed and moved, so the file that is
                // verified is the file that is kept.
                output.getFD().sync();
            }
            throwIfAborted(isCancelled);
            // A download that finishes after the deadline is rejected even if its data is valid.
            if (SystemClock.elapsedRealtime() >= deadline || !isValidComponent(temp, size, key, isCancelled))
                throw new java.io.IOException("Не удалось проверить компонент. Повторите загрузку");
            // The final decision is made under the lock again, because another caller may have
            // placed the target since the first check.
            synchronized (lock) {
                throwIfAborted(isCancelled);
                // If the target is still absent, the temp file moves into place. The move is
                // atomic, so readers see either no file or the whole file.
                if (!target.exists() && !java.nio.file.Files.isSymbolicLink(target.toPath())) {
                    java.nio.file.Files.move(temp.toPath(), target.toPath(),
                            java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                    // A failed setReadOnly counts as an error even though the file has already
                    // been moved.
                    if (!target.setReadOnly())
                        throw new java.io.IOException("Не удалось защитить компонент");
                } else if (!isValidComponent(target, size, key, isCancelled)) {
                    // Another caller placed a file here meanwhile. It is accepted only if it
                    // passes the same check; otherwise this call fails.
                    throw new java.io.IOException("Компонент изменился во время загрузки");
                }
            }
            // The file returned is always the target, whether this call moved it or another caller
            // had.
            return target;
        } finally {
            // Stops the deadline timer and closes the connection on every path, success or
            // failure.
            if (guard != null) guard.cancel();
            // After a successful move the temp path no longer exists, so this delete has nothing
            // to remove; on failure it discards the partial download.
            if (connection != null) connection.disconnect(); temp.delete();
        }
    }

    /**
     * Parses 1 to 13 decimal digits with no sign and no leading zero. Examples: "0" and "007"
     * fail, "42" gives 42. A null value throws NullPointerException.
     */
    public static long parsePositiveLong(String value) throws java.io.IOException {
        if (!value.matches("[1-9][0-9]{0,12}")) throw new java.io.IOException("Number");
        try { return Long.parseLong(value); } catch (NumberFormatException invalid) {
            throw new java.io.IOException("Number");
        }
    }

    /**
     * Parses a comma-separated list of up to 8 distinct dotted package-style names and keeps their
     * order. Empty text gives an empty set.
     */
    public static LinkedHashSet<String> parseAppList(String value) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (value == null || value.length() > 1607) throw new IllegalArgumentException("Неверный список приложений");
        if (value.isEmpty()) return result;
        // The limit of -1 keeps empty items, so "a.b," or "a.b,,c.d" yield an empty item that
        // fails the pattern.
        for (String item : value.split(",", -1)) {
            // Each item needs at least two dot-separated parts, and the first must begin with a
            // letter. A duplicate makes add return false, and a ninth item pushes the size past 8;
            // either throws.
            if (item == null || item.length() > 200 || !item.matches("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z0-9_]+)+")
                    || !result.add(item) || result.size() > 8)
                throw new IllegalArgumentException("Выберите до 8 разных приложений");
        }
        return result;
    }

    /**
     * Throws InterruptedIOException so cancellation travels through methods that declare only
     * IOException. The interrupt flag is left set.
     */
    public static void throwIfAborted(AtomicBoolean isCancelled) throws InterruptedIOException {
        if (isCancelled.get() || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Загрузка отменена");
    }

    /**
     * Decodes unpadded URL-safe Base64 of at most maxLength characters. Every failure, including
     * decoder errors, becomes IOException("Encoding").
     */
    public static byte[] decodeBase64Url(String encoded, int maxLength) throws java.io.IOException {
        // Only the URL-safe alphabet is allowed, so padding, whitespace and empty input are
        // rejected before decoding.
        if (encoded == null || encoded.length() > maxLength || !encoded.matches("[A-Za-z0-9_-]+"))
            throw new java.io.IOException("Encoding");
        try {
            byte[] result = java.util.Base64.getUrlDecoder().decode(encoded);
            // Re-encoding must give the same text, which rejects non-canonical forms. Example:
            // "AB" decodes to one zero byte, which encodes as "AA", so "AB" fails.
            if (!java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(result).equals(encoded))
                throw new java.io.IOException("Encoding");
            return result;
        } catch (IllegalArgumentException invalid) { throw new java.io.IOException("Encoding"); }
    }

    /**
     * Checks a signed update description and returns its version, hash, notes and time window. The
     * signature is verified before any payload text is read. The payload is strict UTF-8, one
     * field per line: fixed header, package, "live", expected key, "premium", version, 64-hex
     * hash, created, expires, Base64 notes, then an empty field.
     */
    public static FileMeta verifyUpdate(String payload, String signature, java.security.interfaces.ECPublicKey publicKey,
                                      String expectedKey, int expectedApi, long now,
                                      boolean allowedPremium) throws java.io.IOException,
            java.security.InvalidKeyException, java.security.NoSuchAlgorithmException,
            java.security.SignatureException {
        // expectedKey must be 64 lowercase hex characters, and a missing key or disallowed scope
        // fails before any decoding.
        if (publicKey == null || !allowedPremium || expectedKey == null
                || !expectedKey.matches("[0-9a-f]{64}")) throw new java.io.IOException("Scope");
        // The payload is capped at 8192 encoded characters and the signature at 128.
        byte[] bytes = decodeBase64Url(payload, 8192), proof = decodeBase64Url(signature, 128);
        // Decoded signatures shorter than 60 or longer than 80 bytes are rejected before
        // verification.
        if (proof.length < 60 || proof.length > 80) throw new java.io.IOException("Signature");
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey); verifier.update(bytes);
        // Checks the ECDSA signature over the exact decoded bytes; the text is parsed only after
        // this succeeds.
        if (!verifier.verify(proof)) throw new java.io.IOException("Signature");
        // The decoder reports malformed UTF-8 as CharacterCodingException, an IOException, instead
        // of replacing bad bytes.
        String[] lines = java.nio.charset.StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(bytes)).toString().split("\n", -1);
        // Exactly 11 fields with an empty last one means the payload must end with a single
        // newline and contain no extra lines.
        if (lines.length != 11 || !lines[10].isEmpty()
                || !lines[0].equals("evrozo-premium-update-v1") || !lines[1].equals("ru.evrozo.home")
                || !lines[2].equals("live") || !lines[3].equals(expectedKey) || !lines[4].equals("premium"))
            throw new java.io.IOException("Scope");
        // Version and both times must be positive numbers of at most 13 digits.
        long version = parsePositiveLong(lines[5]), createdAt = parsePositiveLong(lines[7]),
                expiresAt = parsePositiveLong(lines[8]);
        // The version must be at least expectedApi and fit in int, so the later cast is exact.
        // Times use the unit of now: created may be up to 300 ahead of now, expires must be after
        // now and after created, and the window may span at most 604800. Example: now 1000 allows
        // created up to 1300.
        if (version < expectedApi || version > Integer.MAX_VALUE || !lines[6].matches("[0-9a-f]{64}")
                || createdAt > now + 300 || expiresAt <= now || expiresAt <= createdAt
                || expiresAt - createdAt > 7 * 24L * 3600)
            throw new java.io.IOException("Version/time/hash");
        // Empty notes stay empty; otherwise they are Base64 of at most 6000 characters, decoded as
        // strict UTF-8.
        String notes = lines[9].isEmpty() ? "" : java.nio.charset.StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(decodeBase64Url(lines[9], 6000))).toString();
        // Notes may hold at most 2000 UTF-16 characters.
        if (notes.length() > 2000) throw new java.io.IOException("Notes");
        for (int index = 0; index < notes.length(); index++) {
            char value = notes.charAt(index);
            // Rejects control characters except newline, along with the Unicode bidirectional
            // embedding and override marks U+202A to U+202E and the isolates U+2066 to U+2069.
            if (Character.isISOControl(value) && value != '\n' || value >= 0x202A && value <= 0x202E
                    || value >= 0x2066 && value <= 0x2069) throw new java.io.IOException("Notes");
        }
        return new FileMeta((int) version, lines[6], notes, createdAt, expiresAt);
    }

    /**
     * Returns 64 lowercase hex characters, the same form the hash checks elsewhere expect.
     * Locale.ROOT keeps the digits in ASCII whatever the device locale.
     */
    public static String sha256Hex(byte[] bytes) throws java.security.NoSuchAlgorithmException {
        StringBuilder result = new StringBuilder();
        for (byte value : java.security.MessageDigest.getInstance("SHA-256").digest(bytes))
            result.append(String.format(java.util.Locale.ROOT, "%02x", value & 255));
        return result.toString();
    }

    /**
     * Cheap checks come first: a symbolic link, a non-file or a length other than size returns
     * false without reading the file.
     */
    public static boolean isValidComponent(java.io.File target, long size, String expectedHash,
                                            AtomicBoolean isCancelled)
            throws java.io.IOException {
        if (java.nio.file.Files.isSymbolicLink(target.toPath()) || !target.isFile() || target.length() != size)
            return false;
        try (java.io.FileInputStream input = new java.io.FileInputStream(target)) {
            throwIfAborted(isCancelled);
            // The answer comes from HomeUtils.verifyFileChecksum over the open stream; the stream
            // closes afterwards either way.
            return HomeUtils.verifyFileChecksum(input, size, expectedHash, isCancelled);
        }
    }

    /**
     * Draws an 18-unit square from grid point (3,3), then straight strokes given by two coordinate
     * pairs each, all scaled from the 24-unit grid.
     */
    public static void movieIcon(PaintSurface canvas, float x, float y, float size, int color) {
        float scale = size / 24F, stroke = 1.65F * scale;
        canvas.drawBitmap(x + 3 * scale, y + 3 * scale, 18 * scale, 18 * scale, 2 * scale, 0,
                color, stroke);
        // Two vertical strokes at x 7 and 17 run from y 3 to 21, and a horizontal stroke at y 12
        // runs from x 3 to 21.
        canvas.drawArc(x + 7 * scale, y + 3 * scale, x + 7 * scale, y + 21 * scale, color, stroke);
        canvas.drawArc(x + 17 * scale, y + 3 * scale, x + 17 * scale, y + 21 * scale, color, stroke);
        canvas.drawArc(x + 3 * scale, y + 12 * scale, x + 21 * scale, y + 12 * scale, color, stroke);
        // Runs for offsets 7 and 17 only, adding short horizontal strokes at those heights from x
        // 3 to 7 and from 17 to 21.
        for (int offset = 7; offset <= 17; offset += 10) {
            canvas.drawArc(x + 3 * scale, y + offset * scale, x + 7 * scale, y + offset * scale,
                    color, stroke);
            canvas.drawArc(x + 17 * scale, y + offset * scale, x + 21 * scale, y + offset * scale,
                    color, stroke);
        }
    }

    /**
     * Builds the appearance colour and lowers its alpha for a percentage of 20 or more. Example:
     * alpha 50 gives byte 127, scaled to 127*72/255 = 35. Alpha 10 keeps its byte of 25.
     */
    public static int withScaledAlpha(int color, int alpha, int theme) {
        int normalized = makeAppearanceColor(color, alpha, theme);
        int value = alpha < 20 ? normalized >>> 24 : (normalized >>> 24) * 72 / 255;
        return value << 24 | normalized & 0x00ffffff;
    }

    /**
     * Blurs an ARGB image with repeated box blurs; each pass is a horizontal then a vertical
     * sweep. The input array is never changed, and with passes 0 the result is a plain copy.
     */
    public static int[] boxBlur(int[] source, int width, int height, int radius, int passes) {
        if (width < 1 || height < 1 || source.length != width * height)
            throw new IllegalArgumentException("Image size");
        int[] first = source.clone(), second = new int[first.length];
        // The two buffers swap roles in each pass, so the finished data is always back in first.
        for (int pass = 0; pass < passes; pass++) {
            blurPass(first, second, width, height, radius, true);
            blurPass(second, first, width, height, radius, false);
        }
        return first;
    }

    public static int[] blurImage(int[] source, int width, int height) {
        if (width < 1 || height < 1 || source.length != width * height)
            throw new IllegalArgumentException("Image size");
        // The radius grows with width but is never below 2. Example: width 1920 gives round(36.2)
        // = 36, and width 100 gives 2. Three passes are used.
        return boxBlur(source, width, height, Math.max(2, Math.round(width / 53F)), 3);
    }

    /**
     * alpha is a percentage from 0 to 100 in steps of 2, and theme is 0 or 1. Theme 0 uses a fixed
     * colour; theme 1 blends the given colour toward a fixed dark colour with weight 115.
     */
    public static int makeAppearanceColor(int color, int alpha, int theme) {
        if (alpha < 0 || alpha > 100 || alpha % 2 != 0 || theme < 0 || theme > 1)
            throw new IllegalArgumentException("Appearance bounds");
        int foreground = theme == 0 ? 0xff132337 : blendColor(color, 0xff142331, 115);
        // Maps the percentage to an alpha byte with integer division: 100 gives 255 and 50 gives
        // 127. The RGB comes from the chosen foreground.
        return (alpha * 255 / 100) << 24 | foreground & 0x00ffffff;
    }

    /**
     * Averages each row or column over a window of 2*radius+1 pixels, writing the result to target
     * and forcing alpha opaque. Pixels past either edge repeat the edge pixel.
     */
    public static void blurPass(int[] source, int[] target, int width, int height, int radius,
                                 boolean horizontal) {
        int length = horizontal ? width : height, lines = horizontal ? height : width;
        // stride steps between neighbours along the line: 1 along a row, width down a column.
        int stride = horizontal ? 1 : width, divisor = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = horizontal ? line * width : line, red = 0, green = 0, blue = 0;
            // Seeds the sums for index 0. Positions below 0 clamp to the first pixel, so it is
            // counted radius+1 times.
            for (int index = -radius; index <= radius; index++) {
                int pixel = source[Math.max(0, Math.min(length - 1, index)) * stride + base];
                red += pixel >>> 16 & 0xff; green += pixel >>> 8 & 0xff; blue += pixel & 0xff;
            }
            // Keeps a running sum: after writing the average for index, it removes the pixel
            // leaving the window and adds the one entering. Each output therefore costs constant
            // work whatever the radius.
            for (int index = 0; index < length; index++) {
                // Integer division truncates. Example: radius 2 gives divisor 5, and red values
                // 10, 10, 10, 20, 30 average to 80/5 = 16.
                target[index * stride + base] = 0xff000000 | red / divisor << 16 |
                        green / divisor << 8 | blue / divisor;
                // The clamping matches the seed: near an edge, the leaving and entering pixels are
                // the repeated edge pixels counted in the sum.
                int leaving = source[Math.max(0, index - radius) * stride + base];
                int entering = source[Math.min(length - 1, index + radius + 1) * stride + base];
                red += (entering >>> 16 & 0xff) - (leaving >>> 16 & 0xff);
                green += (entering >>> 8 & 0xff) - (leaving >>> 8 & 0xff);
                blue += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }
}
