/*
 * An RxJava callback that casts each emitted value to a Bundle and hands it to
 * SubscribeFragment.showFragment, together with the given fragment manager.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.supapass.android.player.creativetrade.R;

import rx.functions.Action1;

final class OpenInAppProductsAction
        implements Action1 {
    private final FragmentManager fragment;
    private final int placeholderId;

    OpenInAppProductsAction(FragmentManager fragment) {
        this.fragment = fragment;
        // The container id is fixed, so the fragment is always shown in the in-app products
        // placeholder.
        placeholderId = R.id.in_app_products_activity_fragment_placeholder;
    }

    @Override
    public final void call(Object bundle) {
        SubscribeFragment.showFragment(this.fragment, this.placeholderId, (Bundle) bundle);
    }
}
