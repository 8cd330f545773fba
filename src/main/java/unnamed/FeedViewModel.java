package unnamed;

import android.databinding.ObservableBoolean;

/**
 * What fragment_feed reads from its feed view model: whether the paywall texts are expanded.
 */
public interface FeedViewModel {
    ObservableBoolean getPaywallTextExpanded();

    ObservableBoolean getSecondaryExpanded();
}
