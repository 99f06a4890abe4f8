/*
 * Builds full-screen modal dialogs from code and shows them over the activity: QR codes, messages,
 * instructions, cancelable progress, lists, multi-choice, text input and stepper rows. Each static
 * show method creates a DialogHelper, which sizes everything against a 1920×1080 design grid,
 * builds the root layer and the panel with its title and optional body. The method then appends
 * its own controls to the panel and finishes with showWithFocus. showWithFocus takes a
 * per-activity reference-counted blurred snapshot through setBackdrop before the dialog appears,
 * so a stack of dialogs shares one backdrop bitmap.
 */
package app.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import ru.evrozo.home.HomeSupport;
import ru.evrozo.home.MainActivity;
import ru.evrozo.home.ModalBackdrop;

public final class DialogHelper {

    /**
     * Bound to the main looper, so work posted here runs on the UI thread after the current call
     * returns.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each activity to its shared backdrop state. Keys are held weakly, so an entry can go
     * once its activity is collected.
     */
    public static final WeakHashMap backdropStates = new WeakHashMap();
    public static final int[] stateFocused = {android.R.attr.state_focused};
    public static final int[] statePressed = {android.R.attr.state_pressed};
    public static final int[] stateActivated = {android.R.attr.state_activated};
    public static final int[] stateEmpty = new int[0];
    /**
     * Order matters: the color lists and backgrounds take the first state set that matches, and
     * the empty set matches any state, so it must come last as the default.
     */
    public static final int[][] stateSets = {stateFocused, statePressed, stateActivated, stateEmpty};

    public final Activity activity;
    public final Dialog dialog;
    public final PaddedFrameLayout root;
    public final LinearLayout panel;
    /**
     * Ratio of the current display to 1920×1080. Every pixel size here goes through scaledPx with
     * it.
     */
    public final float scale;
    public final boolean compact;
    /**
     * True between this dialog's setBackdrop(true) and setBackdrop(false), so each helper adds to
     * and removes from the shared count at most once.
     */
    public boolean backdropActive;

    public static boolean showPremiumQr(Activity activity, String title, Bitmap qr, String closeLabel) {
        return showQr(activity, title, qr, closeLabel, "Отсканируйте QR камерой смартфона, чтобы открыть отдельную группу поддержки tvOS HOME Premium.", "QR группы поддержки Premium", 740, false);
    }

    /**
     * The QR image is added with height scaledPx(qrSizeDp) and full panel width, and FIT_CENTER
     * keeps it square. Returns whether the dialog actually ended up showing.
     */
    public static boolean showQr(Activity activity, String title, Bitmap qr, String closeLabel, String description, String qrDescription, int qrSizeDp, boolean centerControls) {
        DialogHelper helper = new DialogHelper(activity, title, description, true, true);
        Dialog dialog = helper.dialog;
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(qr);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setContentDescription(qrDescription);
        imageView.setId(1863385089);
        // Filtering is turned off so that scaling keeps the QR modules hard-edged instead of
        // blurring them together.
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            ((BitmapDrawable) imageView.getDrawable()).setFilterBitmap(false);
        }
        int qrSize = helper.scaledPx(qrSizeDp);
        helper.addWithTopMargin(helper.panel, imageView, qrSize, 10);

        TextView closeButton = helper.createButton(closeLabel, true);
        closeButton.setOnClickListener(new DialogClickListener(helper, 1));
        helper.addWithTopMargin(helper.panel, closeButton, -2, 10);
        if (centerControls) {
            HomeSupport.centerDialog(helper.panel, imageView, closeButton);
        }
        helper.showWithFocus(closeButton);
        return dialog.isShowing();
    }

    public DialogHelper(Activity activity, String title, String body) {
        this(activity, title, body, false, false);
    }

    /**
     * The decor view reports 0×0 before its first layout, so display metrics are used instead in
     * that case. Example: a 1280×720 screen gives scale = min(0.667, 0.667) = 0.667, so a 26 dp
     * padding becomes round(17.3) = 17 px.
     */
    public DialogHelper(Activity activity, String title, String body, boolean wideFallback, boolean compact) {
        this.activity = activity;
        this.compact = compact;
        View activityRoot = activity.getWindow().getDecorView();
        int displayWidth = activityRoot.getWidth();
        int displayHeight = activityRoot.getHeight();
        if (displayWidth == 0 || displayHeight == 0) {
            displayWidth = activity.getResources().getDisplayMetrics().widthPixels;
            displayHeight = activity.getResources().getDisplayMetrics().heightPixels;
        }
        // With a 1920×1200 screen, scale is min(1.0, 1.11) = 1.0, and the layout below adds a top
        // margin of (1200 − 1080) / 2 = 60 px.
        scale = Math.min((float) displayWidth / 1920.0f, (float) displayHeight / 1080.0f);

        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        dialog.setTitle(title);
        dialog.setCancelable(true);
        // showCancelable later replaces this listener, because a Dialog keeps only one dismiss
        // listener.
        dialog.setOnDismissListener(new DismissHandler(this, 0));

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Copies the activity's system UI flags so the dialog window keeps the same bar visibility
        // as the screen under it.
        dialogWindow.getDecorView().setSystemUiVisibility(activityRoot.getSystemUiVisibility());

        // The smallest layout (16 px padding, 34 title, 18 body) applies only when both flags are
        // set.
        boolean compactPanel = wideFallback && compact;
        int horizontalMargin = Math.max(0, (displayWidth - scaledPx(1920.0f)) / 2);
        int topMargin = Math.max(0, (displayHeight - scaledPx(1080.0f)) / 2);
        // Both margins are clamped at 0, so they are only positive on the axis where the screen is
        // larger than the scaled 1920×1080 area.
        root = new PaddedFrameLayout(this, activity, displayHeight, topMargin, compactPanel, wideFallback, horizontalMargin);
        root.setBackgroundColor(1695093021);
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialogWindow.setWindowAnimations(0);
        root.setOnClickListener(new DialogClickListener(this, 2));

        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        int padding = scaledPx(compactPanel ? 16.0f : 26.0f);
        panel.setPadding(padding, padding, padding, padding);
        panel.setBackground(createRoundedDrawable(-265602741, -334027983, -2083530009, 30));
        panel.setElevation(scaledPx(8.0f));
        // A clickable panel consumes its own touches, so taps inside it never reach the root's
        // click listener set above.
        panel.setClickable(true);
        panel.setFocusable(false);
        // The wide panel is 1656 scaled units and centered. Otherwise it is 560 units and pinned
        // to the right edge, vertically centered in both cases.
        root.addView(panel, new FrameLayout.LayoutParams(scaledPx(wideFallback ? 1656.0f : 560.0f),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | (wideFallback ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT)));

        dialog.setContentView(root);
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView titleView = createText(title, compactPanel ? 34 : (wideFallback ? 48 : 32), -591364, true);
        if (compact) {
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }
        panel.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The body is optional. For null or empty text no scroll view is added, and callers such
        // as showInstructions add their own.
        if (body != null && !body.isEmpty()) {
            TextView bodyView = createText(body, compactPanel ? 18 : (compact ? 21 : 23), -2629143, false);
            CappedScrollView scrollView = new CappedScrollView(this, activity, compactPanel, compact, wideFallback);
            scrollView.setFocusable(true);
            scrollView.setContentDescription("Описание. Вверх и вниз — прокрутить");
            scrollView.addView(bodyView);
            addWithTopMargin(panel, scrollView, ViewGroup.LayoutParams.WRAP_CONTENT, compactPanel ? 6 : 8);
        }
    }

    public static void showMessage(Activity activity, String title, String body, String closeLabel, Runnable dismissAction) {
        DialogHelper helper = new DialogHelper(activity, title, body);
        helper.showWithFocus(helper.createButtonRow(closeLabel, dismissAction, true, null, null));
    }

    public static void showInstructions(Activity activity, String title, String body, String confirmLabel, Runnable dismissAction, HomeActionTask neverShowAgain) {
        // Passes a null body so the instructions can go into a BoundedScrollView with a larger 24
        // text size instead of the default body scroller.
        DialogHelper helper = new DialogHelper(activity, title, null);
        BoundedScrollView scrollView = new BoundedScrollView(activity, helper);
        scrollView.setFocusable(true);
        scrollView.setContentDescription("Инструкция. Вверх и вниз — прокрутить");
        scrollView.addView(helper.createText(body, 24, -2629143, false));
        helper.addWithTopMargin(helper.panel, scrollView, -2, 14);
        if (neverShowAgain != null) {
            TextView hintButton = helper.createButton("Скрыть подсказку навсегда", true);
            hintButton.setOnClickListener(new ClickHandler2(helper, neverShowAgain, 3));
            helper.addWithTopMargin(helper.panel, hintButton, -2, 14);
        }
        helper.showWithFocus(helper.createButtonRow(confirmLabel, dismissAction, true, "Закрыть", new StaticCacheTask(2)));
    }

    public static void showAcknowledge(Activity activity, String title, String body) {
        DialogHelper helper = new DialogHelper(activity, title, body);
        TextView continueButton = helper.createButton("Понятно", true);
        continueButton.setOnClickListener(new DialogClickListener(helper, 4));
        helper.addWithTopMargin(helper.panel, continueButton, -2, 20);
        helper.showWithFocus(continueButton);
    }

    /**
     * The shared cancelled flag lets the dismiss listener and the returned runnable tell a user
     * cancel apart from a dismissal made by code. That listener replaces the constructor's one.
     */
    public static MultiActionRunnable showCancelable(Activity activity, String title, String body, Runnable dismissAction) {
        DialogHelper helper = new DialogHelper(activity, title, body);
        boolean[] cancelled = {false};
        helper.dialog.setOnDismissListener(new DialogDismissListener(helper, cancelled, dismissAction, 0));
        TextView cancelButton = helper.createButton("Отменить", true);
        cancelButton.setOnClickListener(new DialogClickListener(helper, 0));
        helper.addWithTopMargin(helper.panel, cancelButton, -2, 20);
        helper.showWithFocus(cancelButton);
        return new MultiActionRunnable(cancelled, helper, 16);
    }

    public static void showList(Activity activity, String title, String emptyMessage, String[] labels, int selected, IndexCallback callback) {
        showListWithActions(activity, title, emptyMessage, labels, selected, callback, null, null, null);
    }

    /**
     * With an empty labels array no list is added, and a button always takes focus instead. Its
     * label is "Закрыть" when dismissAction is null, otherwise extraActionLabel.
     */
    public static void showListWithActions(Activity activity, String title, String emptyMessage, String[] labels, int selected, IndexCallback callback, LaunchCallbackTask extraAction, String extraActionLabel, Runnable dismissAction) {
        DialogHelper helper = new DialogHelper(activity, title, emptyMessage);
        final ListView listView = new ListView(activity);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(helper.scaledPx(6.0f));
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setCacheColorHint(0);
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(new ChoiceAdapter(labels, helper, listView, selected));

        TaskRunner selectionScroll = new TaskRunner(listView, 13);
        listView.setOnItemSelectedListener(new SelectionRunnableListener(selectionScroll));
        listView.setOnFocusChangeListener(new FocusChangeListener(listView, selectionScroll));
        listView.setOnItemClickListener(new ItemClickListener2(helper, callback));
        if (extraAction != null) {
            listView.setOnItemLongClickListener(new FileLongClickListener(extraAction, helper));
        }

        if (labels.length > 0) {
            ViewGroup listSlot = new MaxWidthFrameLayout(activity, helper);
            listSlot.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            helper.addWithTopMargin(helper.panel, listSlot, -2, 18);
            // Clamps the initial selection into range. For example, with 3 labels, selected = 7
            // becomes 2 and selected = −1 becomes 0.
            listView.setSelection(Math.max(0, Math.min(selected, labels.length - 1)));
        }

        View listContainer = labels.length > 0 ? listView : null;
        if (dismissAction != null || listContainer == null) {
            TextView confirmButton = helper.createButton(dismissAction == null ? "Закрыть" : extraActionLabel, true);
            confirmButton.setOnClickListener(new ClickHandler2(dismissAction, helper));
            helper.addWithTopMargin(helper.panel, confirmButton, -2, 12);
            if (listContainer == null) {
                listContainer = confirmButton;
            }
        }
        helper.showWithFocus(listContainer);
    }

    /**
     * Turns the boolean flags into index positions, reading only up to the shorter of the two
     * arrays. The selection limit is labels.length, so the user can tick any number of items.
     */
    public static void showMultiChoice(Activity activity, String title, String emptyMessage, String[] labels, boolean[] selected, Consumer callback) {
        ArrayList selectedIndexes = new ArrayList();
        for (int index = 0; index < Math.min(labels.length, selected.length); index++) {
            if (selected[index]) {
                selectedIndexes.add(index);
            }
        }
        int[] selectedArray = new int[selectedIndexes.size()];
        for (int index = 0; index < selectedArray.length; index++) {
            selectedArray[index] = ((Integer) selectedIndexes.get(index)).intValue();
        }
        showSelection(activity, title, emptyMessage, labels, selectedArray, labels.length,
                new SettingsConsumer(labels, callback, 4), null, null);
    }

    /**
     * maxSelected is checked before any view is built. A value of 0 is allowed and leaves the
     * starting selection empty.
     */
    public static void showSelection(Activity activity, String title, String emptyMessage, String[] labels, int[] selectedIndexes, int maxSelected, Consumer callback, String neverOfferLabel, HomeActionTask neverOfferAction) {
        if (maxSelected < 0) {
            throw new IllegalArgumentException("Negative selection limit");
        }
        DialogHelper helper = new DialogHelper(activity, title, emptyMessage);
        ArrayList selected = new ArrayList();
        // Drops indexes that are out of range or repeated, and any beyond the limit. Example: 3
        // labels, {2, 2, 5, 0} and a limit of 1 give [2].
        for (int selectedIndex : selectedIndexes) {
            if (selectedIndex >= 0 && selectedIndex < labels.length && selected.size() < maxSelected
                    && !selected.contains(Integer.valueOf(selectedIndex))) {
                selected.add(Integer.valueOf(selectedIndex));
            }
        }

        BoundedScrollView scroll = new BoundedScrollView(helper, helper.activity);
        scroll.setFocusable(false);
        LinearLayout itemsLayout = new LinearLayout(activity);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(itemsLayout);
        helper.addWithTopMargin(helper.panel, scroll, -2, 18);

        View firstItem = null;
        for (int index = 0; index < labels.length; index++) {
            TextView itemButton = helper.createButton("", false);
            ViewUpdateTask labelUpdater = new ViewUpdateTask(selected, index, itemButton, labels, 2);
            // Run once here so each row shows its starting label before the dialog appears. The
            // same updater is handed to the click listener to refresh the row later.
            labelUpdater.run();
            itemButton.setOnClickListener(new SelectionClickListener(selected, index, maxSelected, activity, labelUpdater));
            helper.addWithTopMargin(itemsLayout, itemButton, -2, index == 0 ? 0 : 6);
            if (firstItem == null) {
                firstItem = itemButton;
            }
        }

        TextView doneButton = helper.createButtonRow("Готово", new MultiActionRunnable(callback, selected, 13),
                false, neverOfferLabel, neverOfferAction);
        // Focus goes to the first row, or to the done button when there are no labels.
        helper.showWithFocus(firstItem != null ? firstItem : doneButton);
    }

    public static void showTextInput(Activity activity, String title, String emptyMessage, String initialValue, int maxCodePoints, Consumer callback) {
        DialogHelper helper = new DialogHelper(activity, title, emptyMessage);
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, helper.scaledPx(27.0f));
        input.setBackground(helper.createButtonBackground());
        // Dark text on the light focused, pressed and activated backgrounds, and light text in the
        // default state, matching createButtonBackground.
        input.setTextColor(new ColorStateList(stateSets, new int[]{-15325901, -15325901, -15325901, -591364}));
        input.setPadding(helper.scaledPx(18.0f), helper.scaledPx(12.0f), helper.scaledPx(18.0f), helper.scaledPx(12.0f));
        input.setMinHeight(helper.scaledPx(64.0f));
        input.setContentDescription(title);
        // Limits length in code points rather than chars, so a character outside the Basic
        // Multilingual Plane (BMP) counts once.
        input.setFilters(new InputFilter[]{new CodePointLengthFilter(maxCodePoints)});
        input.setText(initialValue);
        input.setSelectAllOnFocus(true);
        helper.addWithTopMargin(helper.panel, input, -2, 18);

        TextView saveButton = helper.createButtonRow("Сохранить", new MultiActionRunnable(callback, input, 15),
                false, null, null);
        // The IME action is wired to the save button, so finishing input on the keyboard can reach
        // the same save path.
        input.setOnEditorActionListener(new ImeSearchListener(saveButton));
        helper.showWithFocus(input);
    }

    /**
     * Must be the last call of a builder, after every control is in the panel.
     */
    public final void showWithFocus(View focusView) {
        // Making the view focusable in touch mode lets requestFocus succeed even when the device
        // is in touch mode.
        focusView.setFocusableInTouchMode(true);
        focusView.requestFocus();
        FocusOnWindowFocusListener focusListener = new FocusOnWindowFocusListener(this, focusView);
        root.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        // The backdrop is taken before show, so the snapshot holds the activity without this
        // dialog in it.
        setBackdrop(true);
        try {
            ModalBackdrop.windowBlur(dialog);
            dialog.show();
        } catch (RuntimeException failure) {
            // Releases the backdrop count taken above so a failed show does not leave it held,
            // then rethrows.
            setBackdrop(false);
            throw failure;
        }
    }

    /** Adds a row with a secondary and a primary button; returns the secondary one when focusCancel is set. */
    public final TextView createButtonRow(String confirmLabel, Runnable confirmAction, boolean focusCancel, String neverOfferLabel, Runnable neverOfferAction) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The row is attached to the panel before its buttons exist, so it sits after everything
        // added so far.
        addWithTopMargin(panel, row, -2, 20);

        // The left button is labelled "Отмена" unless a never-offer action is given, in which case
        // neverOfferLabel is used. Both buttons take equal width through weight 1.
        TextView neverOfferButton = createButton(neverOfferAction == null ? "Отмена" : neverOfferLabel, true);
        TextView confirmButton = createButton(confirmLabel, true);
        neverOfferButton.setOnClickListener(new ClickHandler2(this, neverOfferAction, 0));
        confirmButton.setOnClickListener(new ClickHandler2(this, confirmAction, 1));
        row.addView(neverOfferButton, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, -2, 1);
        confirmParams.leftMargin = scaledPx(10.0f);
        row.addView(confirmButton, confirmParams);
        return focusCancel ? neverOfferButton : confirmButton;
    }

    /**
     * Adds a label, a minus button, a value field and a plus button in one row, and returns the
     * plus button. Each button gets its own cycling listener over values with a direction of −1 or
     * +1 and the given step. initialIndex must be a valid index into values.
     */
    public final TextView createStepper(String label, int initialIndex, int[] values, int step) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        addWithTopMargin(panel, row, -2, 12);
        row.addView(createText(label, 25, -591364, false), new LinearLayout.LayoutParams(0, -2, 1));
        TextView decreaseButton = createButton("−", true);
        TextView valueText = createText("", 32, -591364, false);
        TextView increaseButton = createButton("+", true);
        valueText.setGravity(Gravity.CENTER);
        row.addView(decreaseButton, new LinearLayout.LayoutParams(scaledPx(66.0f), -2));
        row.addView(valueText, new LinearLayout.LayoutParams(scaledPx(80.0f), -2));
        row.addView(increaseButton, new LinearLayout.LayoutParams(scaledPx(66.0f), -2));
        TextView[] buttons = {decreaseButton, increaseButton};
        for (TextView button : buttons) {
            int direction = button == decreaseButton ? -1 : 1;
            button.setContentDescription(label.concat(direction < 0 ? ", уменьшить" : ", увеличить"));
            button.setOnClickListener(new CyclingClickListener(values, initialIndex, direction, step, valueText));
            button.setOnKeyListener(new KeyActivationListener(button, 1));
        }
        // Two-digit zero padding with the root locale, so 5 shows as "05" on every locale.
        valueText.setText(String.format(Locale.ROOT, "%02d", values[initialIndex]));
        return increaseButton;
    }

    /**
     * The child always fills the parent's width. height is a pixel or LayoutParams constant (−2 is
     * WRAP_CONTENT), and only the top margin is scaled.
     */
    public final void addWithTopMargin(LinearLayout parent, View child, int height, int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.topMargin = scaledPx(topMarginDp);
        parent.addView(child, params);
    }

    public final TextView createText(String value, int textSizeDp, int color, boolean bold) {
        TextView textView = new TextView(activity);
        textView.setText(value);
        textView.setTextColor(color);
        // Sizes are passed in raw pixels after scaling, so system font scaling does not apply on
        // top of the design grid.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledPx(textSizeDp));
        textView.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        textView.setIncludeFontPadding(false);
        return textView;
    }

    public final TextView createButton(String label, boolean centered) {
        TextView button = createText(label, 25, -591364, false);
        button.setGravity((centered ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        button.setMinHeight(scaledPx(62.0f));
        button.setPadding(scaledPx(18.0f), scaledPx(10.0f), scaledPx(18.0f), scaledPx(10.0f));
        button.setFocusable(true);
        button.setClickable(true);
        // The system focus highlight is turned off because the state-list background already marks
        // focus.
        button.setDefaultFocusHighlightEnabled(false);
        button.setBackground(createButtonBackground());
        button.setTextColor(new ColorStateList(stateSets, new int[]{-15325901, -15325901, -15325901, -591364}));
        return button;
    }

    public final StateListDrawable createButtonBackground() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(stateFocused, createRoundedDrawable(-525572, -1774092, -591364, 18));
        drawable.addState(statePressed, createRoundedDrawable(-525572, -1774092, -591364, 18));
        drawable.addState(stateActivated, createRoundedDrawable(-525572, -1774092, -591364, 18));
        drawable.addState(stateEmpty, createRoundedDrawable(853602303, 332785141, 1239148275, 18));
        return drawable;
    }

    public final GradientDrawable createRoundedDrawable(int startColor, int endColor, int strokeColor, int cornerRadiusDp) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{startColor, endColor});
        drawable.setCornerRadius(scaledPx(cornerRadiusDp));
        // The stroke never drops below 1 px. For example, at a scale of 0.4, scaledPx(1) rounds to
        // 0 and is raised to 1.
        drawable.setStroke(Math.max(1, scaledPx(1.0f)), strokeColor);
        return drawable;
    }

    /**
     * Rounds to the nearest pixel. At a scale of 0.667, 62 becomes 41.
     */
    public final int scaledPx(float value) {
        return Math.round(value * scale);
    }

    /**
     * Reference-counts dialogs per activity. The first activation captures the snapshot and marks
     * the home view, and the last deactivation posts the cleanup to the main handler.
     */
    public final void setBackdrop(boolean active) {
        if (backdropActive == active) {
            return;
        }
        backdropActive = active;
        ThumbnailState state = (ThumbnailState) backdropStates.get(activity);
        Dialog dialogInstance = dialog;
        if (active) {
            if (state == null) {
                state = new ThumbnailState();
                backdropStates.put(activity, state);
                View decorView = activity.getWindow().getDecorView();
                int sourceWidth = decorView.getWidth();
                int sourceHeight = decorView.getHeight();
                // Capture a small blurred snapshot of the activity to use behind the dialog.
                Bitmap capturedBackdrop = null;
                if (sourceWidth > 0 && sourceHeight > 0) {
                    // Fits the snapshot inside 320×180 while keeping its aspect. For example,
                    // 1920×1080 gives 320×180, and 1920×1200 gives a factor of min(0.167, 0.15) =
                    // 0.15, so 288×180.
                    float widthScale = Math.min(320.0f / sourceWidth, 180.0f / sourceHeight);
                    int backdropWidth = Math.max(1, Math.round((float) sourceWidth * widthScale));
                    int backdropHeight = Math.max(1, Math.round((float) sourceHeight * widthScale));
                    capturedBackdrop = Bitmap.createBitmap(backdropWidth, backdropHeight, Bitmap.Config.ARGB_8888);
                    try {
                        Canvas canvas = new Canvas(capturedBackdrop);
                        // Scale factors are recomputed from the rounded sizes so the drawn content
                        // exactly fills the bitmap.
                        canvas.scale((float) backdropWidth / sourceWidth,
                                (float) backdropHeight / sourceHeight);
                        decorView.draw(canvas);
                        int[] pixels = new int[backdropWidth * backdropHeight];
                        capturedBackdrop.getPixels(pixels, 0, backdropWidth, 0, 0, backdropWidth, backdropHeight);
                        capturedBackdrop.setPixels(DrawUtils.blurImage(pixels, backdropWidth, backdropHeight),
                                0, backdropWidth, 0, 0, backdropWidth, backdropHeight);
                    } catch (RuntimeException captureFailure) {
                        // On a draw or blur failure the bitmap is released and the dialogs go on
                        // without a snapshot background.
                        capturedBackdrop.recycle();
                        capturedBackdrop = null;
                    }
                }
                state.bitmap = capturedBackdrop;
                if (activity instanceof Marker) {
                    // Assumes every Marker host is a MainActivity. Any other host throws
                    // ClassCastException here.
                    HomeView homeView = ((MainActivity) (Marker) activity).mainView;
                    if (homeView != null) {
                        homeView.state.dialogShown = true;
                        homeView.invalidate();
                    }
                }
            }
            // Every dialog, including the first, counts itself and is recorded in items. Compact
            // dialogs are also tracked in seen.
            state.count++;
            state.items.add(dialogInstance);
            if (compact) {
                state.seen.add(dialogInstance);
            }
            // Each dialog puts its own layered background over the shared bitmap: the snapshot
            // stretched to fill, with a color layer on top.
            if (state.bitmap != null) {
                BitmapDrawable rawBackdrop = new BitmapDrawable(activity.getResources(), state.bitmap);
                rawBackdrop.setGravity(Gravity.FILL);
                rawBackdrop.setFilterBitmap(true);
                root.setBackground(new LayerDrawable(new Drawable[]{rawBackdrop, new ColorDrawable(1426789408)}));
            }
        } else if (state != null) {
            state.count--;
            state.items.remove(dialogInstance);
            state.seen.remove(dialogInstance);
            if (state.count == 0) {
                // Cleanup is posted rather than run inline, so it happens after the current
                // dismissal work has finished on the UI thread.
                mainHandler.post(new MultiActionRunnable(this, state, 14));
            }
        }
    }

    /**
     * True while at least one dialog of this activity holds the backdrop.
     */
    public static boolean isBackdropActive(Activity activity) {
        ThumbnailState state = (ThumbnailState) backdropStates.get(activity);
        return state != null && state.count > 0;
    }

    /**
     * Does nothing if the dialog is already gone, so the action runs at most once per showing, and
     * only after dismiss has been called.
     */
    public final void dismissThen(Runnable action) {
        if (!dialog.isShowing()) {
            return;
        }
        dialog.dismiss();
        action.run();
    }
}
