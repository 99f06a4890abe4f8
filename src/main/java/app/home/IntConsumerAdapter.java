/*
 * Adapts an IntConsumer to IndexCallback, forwarding each selected position unchanged. Every mode
 * value, including the default, takes the same path.
 */
package app.home;

import java.util.function.IntConsumer;

public final class IntConsumerAdapter implements IndexCallback {
    public final int mode;
    public final IntConsumer consumer;

    public IntConsumerAdapter(IntConsumer consumer, int index) {
        this.mode = index;
        this.consumer = consumer;
    }

    @Override
    public final void onIndexSelected(int position) {
        switch (this.mode) {
            case 0:
                this.consumer.accept(position);
                break;
            case 1:
                this.consumer.accept(position);
                break;
            default:
                this.consumer.accept(position);
                break;
        }
    }
}
