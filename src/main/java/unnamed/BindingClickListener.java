package unnamed;

import android.view.View;

/**
 * Click listener of the bindings: hands each click to the binding with the id of its source.
 */
public final class BindingClickListener implements View.OnClickListener {
    private final ClickCallback callback;
    private final int sourceId;

    public BindingClickListener(ClickCallback callback, int sourceId) {
        this.callback = callback;
        this.sourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        callback.onClick(sourceId, view);
    }

    public interface ClickCallback {
        void onClick(int sourceId, View view);
    }
}
