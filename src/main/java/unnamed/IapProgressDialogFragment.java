/*
 * A non-cancelable progress dialog whose layout binding uses the fragment itself as view model,
 * tracked under the fragment tag IapProgressDialogFragment. The nested helper shows it on a given
 * FragmentManager. It can dismiss it later by tag, trying a fragment's child manager first and
 * then that fragment's own manager, or through a weak reference without state checks. The instance
 * is retained across activity recreation.
 */
package unnamed;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.supapass.android.player.creativetrade.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.logging.Level;

import kotlin.jvm.internal.Intrinsics;

public final class IapProgressDialogFragment extends UiUtils.SafeDismissDialogFragment {

	/**
	 * Gives static-style access to the helper; the byte constructor only forwards to the private
	 * one.
	 */
	public static final IapProgressDialogHelper Companion = new IapProgressDialogHelper((byte) 0);

	private static final DebugLogger logger;

	@SuppressWarnings("InstanceVariableNamingConvention")
	private final DebugLogger logger7;

	private HashMap _$_findViewCache;

	static {
		// Companion.getClass() is the helper type, so the shared logger is named after
		// IapProgressDialogHelper.
		logger = new DebugLogger(Level.FINE, IapProgressDialogFragment.Companion.getClass().getName());
	}

	public IapProgressDialogFragment() {
		this.logger7 = new DebugLogger(Level.FINE, (Object) this);
	}

	@Override
	@MainThread
	public final void onCreate(Bundle savedInstanceState) {
		// setRetainInstance is called before super.onCreate, so this fragment instance is kept
		// when the activity is recreated.
		this.setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@MainThread
	@Nullable
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intrinsics.checkParameterIsNotNull(inflater, "inflater");
		if (logger.isDebugEnabled())
			new StringBuilder("this: ").append(this).append(", activity: ").append(this.getActivity())
					.append(", fragmentManager: ").append(this.getFragmentManager());
		super.onCreateView(inflater, container, savedInstanceState);

		SyncProgressBinding binding = (SyncProgressBinding) DataBindingUtil.inflate(inflater, R.layout.iap_progress_dialog_fragment, container, false);
		Intrinsics.checkNotNull(binding, "binding");
		binding.setViewModel((IapProgressDialogFragment) this);
		View root = binding.getRoot();
		Intrinsics.checkNotNull(root, "binding.root");
		return root;
	}

	@Override
	public final void dismiss() {
		if (logger.isDebugEnabled())
			new StringBuilder("dismissing iapProgressDialogFragment: ").append(this);
		super.dismiss();
	}

	@MainThread
	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		this.clearCachedViews();
	}

	private void clearCachedViews() {
		if (this._$_findViewCache != null) {
			this._$_findViewCache.clear();
		}
	}

	public static final class IapProgressDialogHelper {
		@MainThread
		public static boolean dismissExisting(Fragment containingFragment) {
			Intrinsics.checkParameterIsNotNull(containingFragment, "containingFragment");

			FragmentManager childFragmentManager = containingFragment.getChildFragmentManager();
			Intrinsics.checkNotNull(childFragmentManager, "containingFragment.childFragmentManager");
			if (!dismissByTag(childFragmentManager)) {
				FragmentManager fragmentManager = containingFragment.getFragmentManager();
				if (fragmentManager != null) {
					return dismissByTag(fragmentManager);
				}
				return false;
			}
			return true;
		}

		private static boolean dismissByTag(FragmentManager fragmentManager) {
			try {
				// A fragment under this tag that is not a DialogFragment throws ClassCastException
				// here; the outer catch logs it and the method returns false.
				DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag("IapProgressDialogFragment");
				if (dialog != null) {
					try {
						if (getLogger().isDebugEnabled()) {
							getLogger();
							new StringBuilder("dismissing fragment '").append(dialog).append("'...");
						}
						dialog.dismiss();
						return true;
					} catch (Throwable error) {
						if (getLogger().isErrorEnabled())
							getLogger().log("dismiss()", "error dismissing fragment", error);
						return false;
					}
				}
				// A missing tag is logged with a new Throwable to capture the stack;
				// dismissExisting then tries the next manager.
				if (getLogger().isErrorEnabled())
					getLogger().log("dismiss()",
							"could not dismiss fragment, fm.findFragmentByTag('IapProgressDialogFragment') returned null. fm: " + fragmentManager, new Throwable());
			} catch (Throwable error) {
				if (getLogger().isErrorEnabled())
					getLogger().log("dismiss()", "error dismisssing fragment 'IapProgressDialogFragment'", error);
			}
			return false;
		}

		@MainThread
		public static void dismissSafely(final WeakReference<IapProgressDialogFragment> wr) {
			Intrinsics.checkParameterIsNotNull(wr, "wr");
			if (getLogger().isDebugEnabled())
				getLogger();

			final IapProgressDialogFragment dialog = (IapProgressDialogFragment) wr.get();
			if (dialog != null) {
				// dismissAllowingStateLoss still works after state has been saved. A cleared
				// reference makes the call a no-op.
				dialog.dismissAllowingStateLoss();
			}
		}

		private static DebugLogger getLogger() {
			return IapProgressDialogFragment.getLogger();
		}

		private IapProgressDialogHelper() {
		}

		@MainThread
		@Nullable
		public static IapProgressDialogFragment show(FragmentManager fm) {
			// A null manager is logged and null is returned, so callers must handle getting no
			// dialog.
			if (fm == null) {
				if (getLogger().isErrorEnabled()) {
					getLogger().log("show(fm)", "called wuth null fragmentManager", new Throwable());
				}
				return null;
			} else {
				final IapProgressDialogFragment dialog = new IapProgressDialogFragment();
				if (getLogger().isDebugEnabled()) {
					getLogger();
					new StringBuilder("about to show dialog ").append(dialog).append(" using FragmentManager: ").append(fm);
				}

				// Not cancelable, so back press cannot close it. The tag used here is the one
				// dismissByTag looks up.
				dialog.setCancelable(false);
				dialog.show(fm, "IapProgressDialogFragment");
				return dialog;
			}
		}

		public IapProgressDialogHelper(byte marker) {
			this();
		}
	}


	public static final DebugLogger getLogger() {
		return IapProgressDialogFragment.logger;
	}
}
