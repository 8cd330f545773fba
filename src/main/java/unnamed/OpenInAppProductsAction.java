package unnamed;

import android.os.Bundle;

import com.supapass.android.player.creativetrade.R;

/**
 * Shows in-app products in a fixed placeholder of the given fragment. The emitted value must be a
 * Bundle and is passed on as the arguments.
 */
final class OpenInAppProductsAction
        implements cdj {
    private final fw fragment;
    private final int placeholderId;

    OpenInAppProductsAction(fw fragment) {
        this.fragment = fragment;
        placeholderId = R.id.in_app_products_activity_fragment_placeholder;
    }

    @Override
    public final void call(Object bundle) {
        SubscribeFragment.showInAppProducts(this.fragment, this.placeholderId, (Bundle) bundle);
    }
}
