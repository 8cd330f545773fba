/*
 * Binds a login/signup form layout to a LoginSignupFieldsVM. Values flow from the view model's
 * observables into the form's text fields, checkboxes, buttons and text views. Typed text and
 * ticks flow back through inverse listeners into the same observables. Each observable is watched
 * in a numbered slot, and a change there ORs one bit into dirtyFlags and requests a rebind.
 * executeBindings then takes and clears those bits, re-reads only the observables whose bits are
 * set, works out visibility, enabled state and IME actions, and sets only the widget properties
 * that depend on them. Clicks on the buttons and the forgot-password text come back through
 * onClick and go to the view model.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.CompoundButtonBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.DisabledClickableButton;
import com.supapass.android.player.ui.LoginSignupFieldsVM;
import com.supapass.kit.database.model.Artist;

/**
 * Serves as its own click callback: the three BindingClickListener instances built in the
 * constructor carry source ids 1 to 3, and their clicks arrive in onClick.
 */
public final class ViewModelBinding extends ViewDataBinding implements BindingClickListener.ClickCallback {
	/**
	 * The layout has no included sub-layouts, so mapBindings receives null for them.
	 */
	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	/**
	 * Maps layout ids of views that carry no binding expression to their slot in the array
	 * mapBindings fills, so the guidelines and the email and password input layouts can still be
	 * reached.
	 */
	private static final SparseIntArray sViewsWithIds;
	/**
	 * -- callbacks & data --
	 */
	private LoginSignupFieldsVM viewModel;
	/**
	 * Inverse binding for emailCheckBox: when its checked state changes, the new value is written
	 * into the view model's email tickbox observable. With no view model, or with a null
	 * observable, the tick is not stored anywhere.
	 */
	private InverseBindingListener emailCheckListener =
	new InverseBindingListener() {
		@Override
		public final void onChange() {
			boolean checked = emailCheckBox.isChecked();
			final LoginSignupFieldsVM viewModelVM = viewModel;
			boolean viewModelNotNull = (viewModelVM != null);
			if (viewModelNotNull) {
				ObservableValue<Boolean> checkedField = viewModelVM.getEmailTickboxChecked();
				boolean checkedFieldNotNull = (checkedField != null);
				if (checkedFieldNotNull) {
					checkedField.set(checked);
				}
			}
		}
	};
	/**
	 * Reads marketingCheckBox, whatever its own name says, and writes the marketing tickbox
	 * observable. It is the listener installed on marketingCheckBox in the full-bind pass.
	 */
	private InverseBindingListener passwordCheckListener =
	new InverseBindingListener() {
		@Override
		public final void onChange() {
			boolean checked = marketingCheckBox.isChecked();
			final LoginSignupFieldsVM viewModelVM = viewModel;
			boolean viewModelNotNull = (viewModelVM != null);
			if (viewModelNotNull) {
				ObservableValue<Boolean> checkedField = viewModelVM.getMarketingTickboxChecked();
				boolean checkedFieldNotNull = (checkedField != null);
				if (checkedFieldNotNull) {
					checkedField.set(checked);
				}
			}
		}
	};
	/**
	 * Reads eulaCheckBox and writes getEulaTickboxChecked. It is installed on eulaCheckBox.
	 */
	private InverseBindingListener marketingCheckListener =
	new InverseBindingListener() {
		@Override
		public final void onChange() {
			boolean checked = eulaCheckBox.isChecked();
			final LoginSignupFieldsVM viewModelVM = viewModel;
			boolean viewModelNotNull = (viewModelVM != null);
			if (viewModelNotNull) {
				ObservableValue<Boolean> checkedField = viewModelVM.getEulaTickboxChecked();
				boolean checkedFieldNotNull = (checkedField != null);
				if (checkedFieldNotNull) {
					checkedField.set(checked);
				}
			}
		}
	};
	/**
	 * Reads termsCheckBox and writes getTermsTickboxChecked. It is installed on termsCheckBox.
	 */
	private InverseBindingListener eulaCheckListener =
	new InverseBindingListener() {
		@Override
		public final void onChange() {
			boolean checked = termsCheckBox.isChecked();
			final LoginSignupFieldsVM viewModelVM = viewModel;
			boolean viewModelNotNull = (viewModelVM != null);
			if (viewModelNotNull) {
				ObservableValue<Boolean> checkedField = viewModelVM.getTermsTickboxChecked();
				boolean checkedFieldNotNull = (checkedField != null);
				if (checkedFieldNotNull) {
					checkedField.set(checked);
				}
			}
		}
	};
	/**
	 * Called by the text watcher that the full-bind pass attaches to emailEditText. It copies the
	 * current text as a String into the email observable, and is skipped when either the model or
	 * the observable is null.
	 */
	private InverseBindingListener emailTextListener =
	new InverseBindingListener() {
		@Override
		public final void onChange() {
			String text = TextViewBindingAdapter.getTextString(emailEditText);
			final LoginSignupFieldsVM viewModelVM = viewModel;
			boolean viewModelNotNull = (viewModelVM != null);
			if (viewModelNotNull) {
				ObservableValue<String> textField = viewModelVM.getEmail();
				boolean textFieldNotNull = (textField != null);
				if (textFieldNotNull) {
					textField.set(text);
				}
			}
		}
	};
	/**
	 * Same pattern for passwordEditText, feeding getPassword.
	 */
	private InverseBindingListener passwordTextListener =
	new InverseBindingListener() {
		@Override
		public final void onChange() {
			String text = TextViewBindingAdapter.getTextString(passwordEditText);
			final LoginSignupFieldsVM viewModelVM = viewModel;
			boolean viewModelNotNull = (viewModelVM != null);
			if (viewModelNotNull) {
				ObservableValue<String> textField = viewModelVM.getPassword();
				boolean textFieldNotNull = (textField != null);
				if (textFieldNotNull) {
					textField.set(text);
				}
			}
		}
	};
	/**
	 * Same pattern for confirmEditText, feeding getConfirmPassword.
	 */
	private InverseBindingListener confirmTextListener =
	new InverseBindingListener() {
		@Override
		public final void onChange() {
			String text = TextViewBindingAdapter.getTextString(confirmEditText);
			final LoginSignupFieldsVM viewModelVM = viewModel;
			boolean viewModelNotNull = (viewModelVM != null);
			if (viewModelNotNull) {
				ObservableValue<String> textField = viewModelVM.getConfirmPassword();
				boolean textFieldNotNull = (textField != null);
				if (textFieldNotNull) {
					textField.set(text);
				}
			}
		}
	};

	/**
	 * -- fields --
	 */
	
	public final DisabledClickableButton loginButton;
	public final DisabledClickableButton signupButton;
	public final CheckBox emailCheckBox;
	public final CheckBox marketingCheckBox;
	public final CheckBox eulaCheckBox;
	public final CheckBox termsCheckBox;
	/**
	 * Both guidelines are reached only through sViewsWithIds, so the constructor clears no tag on
	 * them.
	 */
	public final Guideline topGuideline;
	public final Guideline bottomGuideline;
	public final TextInputEditText emailEditText;
	public final TextInputEditText passwordEditText;
	public final TextInputEditText confirmEditText;
	public final TextInputLayout emailLayout;
	public final TextInputLayout passwordLayout;
	public final TextInputLayout confirmLayout;
	public final TextView eulaText;
	public final TextView forgotPasswordText;
	/**
	 * Index 0 of the bindings array, the layout root.
	 */
	private final android.support.constraint.ConstraintLayout rootLayout;
	/**
	 * The three click listeners carry source ids 3, 2 and 1, and onClick switches on exactly these
	 * ids, so the two must change together.
	 */
	private final android.view.View.OnClickListener forgotPasswordClickListener;
	private final android.view.View.OnClickListener signupClickListener;
	private final android.view.View.OnClickListener loginClickListener;

	/**
	 * Bits 0x1 to 0x20000 stand for observable slots 0 to 17, with 0x40 being the view model
	 * itself in slot 6. 0x40000 means bind everything, and higher bits are set only inside
	 * executeBindings to record which way a boolean went. The -1 start marks every bit until the
	 * constructor's invalidateAll replaces it.
	 */
	private long dirtyFlags = -1L;

	static {
		// Indexes 13 to 16 follow the tagged views at 0 to 12 and together fill the 17 entries
		// mapBindings builds.
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.start_margin, 13);
		sViewsWithIds.put(R.id.end_margin, 14);
		sViewsWithIds.put(R.id.til_email, 15);
		sViewsWithIds.put(R.id.til_password, 16);

	}

	/**
	 * Pulls the 17 views out of an already inflated root, clears the marker tags on bound views,
	 * builds the click listeners and schedules the first full bind. Each array entry is cast
	 * straight to its widget type, so the root must match the layout these indexes describe.
	 */
	public ViewModelBinding(DataBindingComponent component, View root) {
		// 18 is the number of observable slots watched, 0 to 17, matching the cases in
		// onFieldChange.
		super(component, root, 18);
		final Object[] lBindings = mapBindings(component, root, 17, sIncludes, sViewsWithIds);
		loginButton = (DisabledClickableButton) lBindings[10];
		// Views found through binding tags get their tag cleared. Views found only through
		// sViewsWithIds, like emailLayout and passwordLayout, are left as they are.
		loginButton.setTag(null);
		signupButton = (DisabledClickableButton) lBindings[11];
		signupButton.setTag(null);
		emailCheckBox = (CheckBox) lBindings[5];
		emailCheckBox.setTag(null);
		marketingCheckBox = (CheckBox) lBindings[8];
		marketingCheckBox.setTag(null);
		eulaCheckBox = (CheckBox) lBindings[7];
		eulaCheckBox.setTag(null);
		termsCheckBox = (CheckBox) lBindings[9];
		termsCheckBox.setTag(null);
		topGuideline = (Guideline) lBindings[14];
		rootLayout = (android.support.constraint.ConstraintLayout) lBindings[0];
		rootLayout.setTag(null);
		bottomGuideline = (Guideline) lBindings[13];
		emailEditText = (TextInputEditText) lBindings[1];
		emailEditText.setTag(null);
		passwordEditText = (TextInputEditText) lBindings[2];
		passwordEditText.setTag(null);
		confirmEditText = (TextInputEditText) lBindings[4];
		confirmEditText.setTag(null);
		emailLayout = (TextInputLayout) lBindings[15];
		passwordLayout = (TextInputLayout) lBindings[16];
		confirmLayout = (TextInputLayout) lBindings[3];
		confirmLayout.setTag(null);
		eulaText = (TextView) lBindings[6];
		eulaText.setTag(null);
		forgotPasswordText = (TextView) lBindings[12];
		forgotPasswordText.setTag(null);
		// Stores this binding on the root view so it can be found again from the view.
		setRootTag(root);
		// listeners
		forgotPasswordClickListener = new BindingClickListener(this, 3);
		signupClickListener = new BindingClickListener(this, 2);
		loginClickListener = new BindingClickListener(this, 1);
		// Leaves dirtyFlags at 0x40000 and requests a rebind, so the first executeBindings pass
		// also installs listeners and sets up the fields.
		invalidateAll();
	}

	/**
	 * Replaces the flags with 0x40000 rather than ORing it in. Every read block and every setter
	 * mask in executeBindings includes 0x40000, so all values are re-read and re-applied, and the
	 * one-time listener setup runs again.
	 */
	@Override
	public void invalidateAll() {
		synchronized (this) {
			dirtyFlags = 0x40000L;
		}
		requestRebind();
	}

	/**
	 * True while any bit remains set, including the 0x40000 left by invalidateAll before the first
	 * pass runs.
	 */
	@Override
	public final boolean hasPendingBindings() {
		synchronized (this) {
			if (dirtyFlags != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only variable id 32 is taken as the view model. Any other id returns false, telling the
	 * caller this binding did not accept it.
	 */
	@Override
	public final boolean setVariable(int variableId, Object variable) {
		boolean variableSet = true;
		if (32 == variableId) {
			setViewModel((LoginSignupFieldsVM) variable);
		} else {
			variableSet = false;
		}
		return variableSet;
	}

	/**
	 * Registers the new model in slot 6 first, so its property changes reach
	 * onChangeViewModelLoading. It then stores the model and sets 0x40, a bit that every read
	 * block in executeBindings includes, so all observables are fetched again from the new model.
	 * A null model turns bound text null and bound booleans false.
	 */
	public final void setViewModel(LoginSignupFieldsVM viewModel) {
		updateRegistration(6, viewModel);
		this.viewModel = viewModel;
		synchronized (this) {
			dirtyFlags |= 0x40L;
		}
		// Announces the change of this binding's own id-32 property to anyone observing the
		// binding.
		notifyPropertyChanged(32);
		super.requestRebind();
	}

	/**
	 * localFieldId is the slot the change came from and localFieldId_ is the property id the
	 * observable reported. A true return makes the base class schedule a rebind, and unknown slots
	 * return false.
	 */
	@Override
	protected final boolean onFieldChange(int localFieldId, Object object, int localFieldId_) {
		switch (localFieldId) {
			// Slot numbers follow the updateRegistration calls in executeBindings and
			// setViewModel, not the handler names. Slot 0 is the email text observable and slot 6
			// is the view model.
			case 0: return onChangeViewModelEmailValid(localFieldId_);
			case 1: return onChangeViewModelPasswordValid(localFieldId_);
			case 2: return onChangeViewModelConfirmValid(localFieldId_);
			case 3: return onChangeViewModelMarketingChecked(localFieldId_);
			case 4: return onChangeViewModelEulaChecked(localFieldId_);
			case 5: return onChangeViewModelTermsChecked(localFieldId_);
			case 6: return onChangeViewModelLoading(localFieldId_);
			case 7: return onChangeViewModelEmailError(localFieldId_);
			case 8: return onChangeViewModelPasswordError(localFieldId_);
			case 9: return onChangeViewModelConfirmError(localFieldId_);
			case 10: return onChangeViewModelEmailFocus(localFieldId_);
			case 11: return onChangeViewModelPasswordFocus(localFieldId_);
			case 12: return onChangeViewModelConfirmFocus(localFieldId_);
			case 13: return onChangeViewModelEulaText(localFieldId_);
			case 14: return onChangeViewModelMarketingText(localFieldId_);
			case 15: return onChangeViewModelLoginEnabled(localFieldId_);
			case 16: return onChangeViewModelSignupEnabled(localFieldId_);
			case 17: return onChangeViewModelForgotVisible(localFieldId_);
			default: return false;
		}
	}

	/**
	 * Each single-observable handler reacts only to property id 0, a whole-value change. It ORs
	 * its slot's bit, which is 1 shifted left by the slot number. Any other property id is ignored
	 * and returns false.
	 */
	private boolean onChangeViewModelEmailValid(int localFieldId) {
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x1L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Slot 1 is the fieldErrors map, so a change sets 0x2.
	 */
	private boolean onChangeViewModelPasswordValid(int localFieldId) {
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x2L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Slot 2 is the email tickbox observable, so a change sets 0x4.
	 */
	private boolean onChangeViewModelConfirmValid(int localFieldId) {
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x4L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Slot 3 is the artist observable, so a change sets 0x8.
	 */
	private boolean onChangeViewModelMarketingChecked(int localFieldId) {
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x8L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Slot 4 is showEmailTickbox, so a change sets 0x10.
	 */
	private boolean onChangeViewModelEulaChecked(int localFieldId) {
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x10L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Slot 5 is loginDisabled, so a change sets 0x20.
	 */
	private boolean onChangeViewModelTermsChecked(int localFieldId) {
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x20L;
			}
			return true;
		}
		return false;
	}

	// changes of single properties of the view model, keyed by property id
	private boolean onChangeViewModelLoading(int localFieldId) {
		// Property id 0 means the whole model changed, so 0x40 is set and every read block runs.
		// The other ids mark only the bit of the one observable the model swapped, so the next
		// pass calls that getter again and re-registers its slot.
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x40L;
			}
			return true;
		} else if (localFieldId == 21) {
			// Id 21 sets 0x1, the same bit the email slot uses, so getEmail is called again.
			synchronized (this) {
				dirtyFlags |= 0x1L;
			}
			return true;
		} else if (localFieldId == 33) {
			// Id 33 sets 0x2, re-reading the fieldErrors map.
			synchronized (this) {
				dirtyFlags |= 0x2L;
			}
			return true;
		} else if (localFieldId == 37) {
			// Id 37 sets 0x1000, re-reading the password observable.
			synchronized (this) {
				dirtyFlags |= 0x1000L;
			}
			return true;
		} else if (localFieldId == 43) {
			// Id 43 sets 0x400, re-reading confirmVisible.
			synchronized (this) {
				dirtyFlags |= 0x400L;
			}
			return true;
		} else if (localFieldId == 38) {
			// Id 38 sets 0x80, re-reading the confirm-password observable.
			synchronized (this) {
				dirtyFlags |= 0x80L;
			}
			return true;
		} else if (localFieldId == 4) {
			// Id 4 sets 0x4, re-reading the email tickbox observable.
			synchronized (this) {
				dirtyFlags |= 0x4L;
			}
			return true;
		} else if (localFieldId == 24) {
			// Id 24 sets 0x4000, re-reading the eula tickbox observable.
			synchronized (this) {
				dirtyFlags |= 0x4000L;
			}
			return true;
		} else if (localFieldId == 13) {
			// Id 13 sets 0x2000, re-reading the marketing tickbox observable.
			synchronized (this) {
				dirtyFlags |= 0x2000L;
			}
			return true;
		} else if (localFieldId == 47) {
			// Id 47 sets 0x10000, re-reading the terms tickbox observable.
			synchronized (this) {
				dirtyFlags |= 0x10000L;
			}
			return true;
		} else if (localFieldId == 19) {
			// Id 19 sets 0x20, re-reading loginDisabled.
			synchronized (this) {
				dirtyFlags |= 0x20L;
			}
			return true;
		} else if (localFieldId == 18) {
			// Id 18 sets 0x200, re-reading signupDisabled.
			synchronized (this) {
				dirtyFlags |= 0x200L;
			}
			return true;
		}
		// Other property ids return false and request no rebind.
		return false;
	}

	/**
	 * Slot 7 is the confirm-password observable, so a change sets 0x80.
	 */
	private boolean onChangeViewModelEmailError(int localFieldId) {
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x80L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Slot 8 is loginAvailable, so a change sets 0x100.
	 */
	private boolean onChangeViewModelPasswordError(int localFieldId) {
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x100L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Slot 9 is signupDisabled, so a change sets 0x200.
	 */
	private boolean onChangeViewModelConfirmError(int localFieldId) {
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x200L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Slot 10 is confirmVisible, so a change sets 0x400.
	 */
	private boolean onChangeViewModelEmailFocus(int localFieldId) {
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x400L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Slot 11 is showTickboxes, so a change sets 0x800.
	 */
	private boolean onChangeViewModelPasswordFocus(int localFieldId) {
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x800L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Slot 12 is the password observable, so a change sets 0x1000.
	 */
	private boolean onChangeViewModelConfirmFocus(int localFieldId) {
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x1000L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Slot 13 is the marketing tickbox observable, so a change sets 0x2000.
	 */
	private boolean onChangeViewModelEulaText(int localFieldId) {
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x2000L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Slot 14 is the eula tickbox observable, so a change sets 0x4000.
	 */
	private boolean onChangeViewModelMarketingText(int localFieldId) {
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x4000L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Slot 15 is signupAvailable, so a change sets 0x8000.
	 */
	private boolean onChangeViewModelLoginEnabled(int localFieldId) {
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x8000L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Slot 16 is the terms tickbox observable, so a change sets 0x10000.
	 */
	private boolean onChangeViewModelSignupEnabled(int localFieldId) {
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x10000L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Slot 17 is fieldsValid, so a change sets 0x20000.
	 */
	private boolean onChangeViewModelForgotVisible(int localFieldId) {
		if (localFieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x20000L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Works in two phases. First it reads each observable whose slot bit, 0x40 or 0x40000 is set,
	 * registering it in its slot and recording in high bits which way each boolean went. Later
	 * blocks read further observables only when those bits show the value can affect a result,
	 * much like short-circuit evaluation of the enabled and visible rules. Finally each widget
	 * property is set only when a bit it depends on is dirty.
	 */
	@Override
	protected final void executeBindings() {
		long dirtyFlags_;
		synchronized (this) {
			// Takes and clears the bits under the lock. A change arriving while this pass runs
			// sets fresh bits and leads to another pass instead of being lost.
			dirtyFlags_ = dirtyFlags;
			dirtyFlags = 0L;
		}
		LoginSignupFieldsVM viewModel = this.viewModel;
		int artistViewsVisibility;
		View.OnClickListener signupDisabledClickListener;
		int signupButtonVisibility;
		View.OnClickListener loginDisabledClickListener;
		String eulaHtml;
		boolean emailTickboxChecked;
		String marketingText;
		boolean loginAllowed;
		boolean confirmVisible;
		boolean signupAllowed;
		boolean formValid;
		Boolean confirmVisibleBoxed;
		boolean showTickboxes;
		Boolean marketingCheckedBoxed;
		ObservableValue<Boolean> marketingCheckedField;
		ObservableValue<Boolean> loginAllowedField;
		ObservableValue<Boolean> termsCheckedField;
		Boolean termsCheckedBoxed;
		Boolean loginAllowedBoxed;
		ObservableValue<Boolean> confirmVisibleField;
		boolean termsTickboxChecked;
		String emailText;
		boolean emailError;
		boolean passwordError;
		boolean confirmError;
		String passwordText;
		String confirmText;
		int confirmLayoutVisibility;
		boolean eulaTickboxChecked;
		int confirmImeOptions;
		boolean marketingTickboxChecked;
		int tickboxesVisibility;
		ObservableValue formValidField;
		Boolean formValidBoxed;

		// 0x7ffff covers the low 19 bits: the slots, the model and the full bind. With none of
		// them set, every value falls to its default below and no setter mask matches.
		if ((dirtyFlags_ & 0x7ffffL) != 0L) {

			// Example: when only the email observable fires, dirtyFlags_ is 0x1. 0x1 & 0x40041 is
			// non-zero, so the email is re-read, while masks like 0x40044 give zero and skip their
			// reads. In the end only emailEditText's text is set.
			if ((dirtyFlags_ & 0x40041L) != 0L) {
				// viewModel.email
				ObservableValue<String> emailField = (viewModel != null) ? viewModel.getEmail() : null;
				updateRegistration(0, emailField);
				emailText = (emailField != null) ? emailField.get() : null;
			} else {
				emailText = null;
			}

			// The signup button's visibility and both disabled-click listeners depend only on the
			// model reference, so they refresh only on 0x40 or a full bind. With no model the
			// signup button becomes GONE.
			long dirtyButtons = dirtyFlags_ & 0x40040L;
			if (dirtyButtons != 0L) {
				boolean signupVisible;
				if (viewModel != null) {
					signupDisabledClickListener = viewModel.getOnSignupDisabledClick();
					signupVisible = LoginSignupFieldsVM.isSignupVisible();
					loginDisabledClickListener = viewModel.getOnLoginDisabledClick();
				} else {
					signupDisabledClickListener = null;
					signupVisible = false;
					loginDisabledClickListener = null;
				}
				if (dirtyButtons != 0L) {
					dirtyFlags_ = signupVisible ? dirtyFlags_ | 0x100000L : dirtyFlags_ | 0x80000L;
				}
				signupButtonVisibility = signupVisible ? View.VISIBLE : View.GONE;
			} else {
				signupDisabledClickListener = null;
				signupButtonVisibility = View.VISIBLE;
				loginDisabledClickListener = null;
			}

			// fieldErrors is keyed by the edit-text views themselves. A missing entry or a null
			// map unboxes to false, so that field shows no error.
			if ((dirtyFlags_ & 0x40042L) != 0L) {
				// viewModel.fieldErrors
				LiveMap<View, Boolean> errors = (viewModel != null) ? viewModel.getFieldErrors() : null;
				updateRegistration(1, errors);
				Boolean emailErrorBoxed;
				Boolean passwordErrorBoxed;
				Boolean confirmErrorBoxed;
				if (errors != null) {
					confirmErrorBoxed = errors.get(confirmEditText);
					emailErrorBoxed = errors.get(emailEditText);
					passwordErrorBoxed = errors.get(passwordEditText);
				} else {
					emailErrorBoxed = null;
					passwordErrorBoxed = null;
					confirmErrorBoxed = null;
				}
				confirmError = ViewDataBinding.safeUnbox(confirmErrorBoxed);
				emailError = ViewDataBinding.safeUnbox(emailErrorBoxed);
				passwordError = ViewDataBinding.safeUnbox(passwordErrorBoxed);
			} else {
				emailError = false;
				passwordError = false;
				confirmError = false;
			}

			if ((dirtyFlags_ & 0x40044L) != 0L) {
				// viewModel.emailTickboxChecked
				ObservableValue<Boolean> emailCheckedField = (viewModel != null) ? viewModel.getEmailTickboxChecked() : null;
				updateRegistration(2, emailCheckedField);
				emailTickboxChecked = ViewDataBinding.safeUnbox((emailCheckedField != null) ? emailCheckedField.get() : null);
			} else {
				emailTickboxChecked = false;
			}

			// The mask includes 0x800 (showTickboxes) because the licence checkbox and text
			// combine artist presence with tickbox visibility when they are set at the end.
			long dirtyArtist = dirtyFlags_ & 0x40848L;
			if (dirtyArtist != 0L) {
				// viewModel.artist
				ObservableValue<Artist> artistField = (viewModel != null) ? viewModel.getArtist() : null;
				updateRegistration(3, artistField);
				Artist artist = (artistField != null) ? artistField.get() : null;
				String eulaUrl;
				String name;
				if (artist != null) {
					eulaUrl = artist.eulaUrl;
					name = artist.name;
				} else {
					eulaUrl = null;
					name = null;
				}
				boolean hasArtist = artist != null;
				if (dirtyArtist != 0L) {
					dirtyFlags_ = hasArtist ? dirtyFlags_ | 0x1000000L : dirtyFlags_ | 0x800000L;
				}
				// With no artist, name and eulaUrl are both null, yet both strings are still
				// formatted and set. forgotPasswordText, the licence box and its text are hidden,
				// through artistViewsVisibility.
				marketingText = marketingCheckBox.getResources().getString(R.string.login_signup_tickbox_channel_marketing, name);
				eulaHtml = eulaText.getResources().getString(R.string.login_signup_tickbox_eulas, name, eulaUrl);
				artistViewsVisibility = hasArtist ? View.VISIBLE : View.GONE;
			} else {
				eulaHtml = null;
				artistViewsVisibility = View.VISIBLE;
				marketingText = null;
			}

			if ((dirtyFlags_ & 0x400c0L) != 0L) {
				// viewModel.confirmPassword
				ObservableValue<String> confirmField = (viewModel != null) ? viewModel.getConfirmPassword() : null;
				updateRegistration(7, confirmField);
				confirmText = (confirmField != null) ? confirmField.get() : null;
			} else {
				confirmText = null;
			}

			// 0x60160 covers loginAvailable (0x100), loginDisabled (0x20), fieldsValid (0x20000)
			// and the model and full bind, which are all inputs of the login button's enabled
			// state. A true value sets 0x40000000, the only bit that lets loginDisabled be read
			// later.
			long dirtyLogin = dirtyFlags_ & 0x60160L;
			if (dirtyLogin != 0L) {
				// viewModel.loginAvailable
				loginAllowedField = (viewModel != null) ? viewModel.getLoginAvailable() : null;
				updateRegistration(8, loginAllowedField);
				loginAllowedBoxed = (loginAllowedField != null) ? loginAllowedField.get() : null;
				loginAllowed = ViewDataBinding.safeUnbox(loginAllowedBoxed);
				if (dirtyLogin != 0L) {
					dirtyFlags_ = loginAllowed ? dirtyFlags_ | 0x40000000L : dirtyFlags_ | 0x20000000L;
				}
			} else {
				loginAllowedField = null;
				loginAllowedBoxed = null;
				loginAllowed = false;
			}

			// A false confirmVisible sets 0x80000000. That bit later triggers a fieldsValid read,
			// so the password field's IME action can be computed even when fieldsValid itself is
			// not dirty.
			long dirtyConfirm = dirtyFlags_ & 0x60440L;
			if (dirtyConfirm != 0L) {
				// viewModel.confirmVisible
				confirmVisibleField = (viewModel != null) ? viewModel.getConfirmVisible() : null;
				updateRegistration(10, confirmVisibleField);
				confirmVisibleBoxed = (confirmVisibleField != null) ? confirmVisibleField.get() : null;
				confirmVisible = ViewDataBinding.safeUnbox(confirmVisibleBoxed);
				if (dirtyConfirm != 0L) {
					if (confirmVisible) {
						dirtyFlags_ |= 0x100000000L;
					} else {
						dirtyFlags_ |= 0x80000000L;
					}
				}
				if ((dirtyFlags_ & 0x40440L) != 0L) {
					dirtyFlags_ = confirmVisible ? dirtyFlags_ | 0x10000000000L : dirtyFlags_ | 0x8000000000L;
				}
				// The confirm layout is GONE when confirmVisible is false or null, and VISIBLE
				// otherwise.
				if ((dirtyFlags_ & 0x40440L) != 0L && !confirmVisible) {
					confirmLayoutVisibility = View.GONE;
				} else {
					confirmLayoutVisibility = View.VISIBLE;
				}
			} else {
				confirmVisibleBoxed = null;
				confirmVisibleField = null;
				confirmLayoutVisibility = View.VISIBLE;
				confirmVisible = false;
			}

			// showTickboxes gates all four checkboxes. The high bits set below ask for the
			// showEmailTickbox, terms and marketing observables to be read, and only when
			// showTickboxes is true, so with tickboxes off those observables are neither read nor
			// registered.
			if ((dirtyFlags_ & 0x52858L) != 0L) {
				// viewModel.showTickboxes
				ObservableValue<Boolean> showTickboxesField = (viewModel != null) ? viewModel.getShowTickboxes() : null;
				updateRegistration(11, showTickboxesField);
				showTickboxes = ViewDataBinding.safeUnbox((showTickboxesField != null) ? showTickboxesField.get() : null);
				if ((dirtyFlags_ & 0x50840L) != 0L) {
					if (showTickboxes) {
						dirtyFlags_ |= 0x400000000L;
					} else {
						dirtyFlags_ |= 0x200000000L;
					}
				}
				if ((dirtyFlags_ & 0x40850L) != 0L) {
					if (showTickboxes) {
						dirtyFlags_ |= 0x4000000000L;
					} else {
						dirtyFlags_ |= 0x2000000000L;
					}
				}
				if ((dirtyFlags_ & 0x42840L) != 0L) {
					if (showTickboxes) {
						dirtyFlags_ |= 0x100000000000L;
					} else {
						dirtyFlags_ |= 0x80000000000L;
					}
				}
				if ((dirtyFlags_ & 0x40840L) != 0L) {
					dirtyFlags_ = showTickboxes ? dirtyFlags_ | 0x10000000000000L : dirtyFlags_ | 0x8000000000000L;
				}
				// tickboxesVisibility feeds only the licence checkbox and its text at the end.
				if ((dirtyFlags_ & 0x40848L) != 0L && !showTickboxes) {
					tickboxesVisibility = View.GONE;
				} else {
					tickboxesVisibility = View.VISIBLE;
				}
			} else {
				showTickboxes = false;
				tickboxesVisibility = View.VISIBLE;
			}

			if ((dirtyFlags_ & 0x41040L) != 0L) {
				// viewModel.password
				ObservableValue<String> passwordField = (viewModel != null) ? viewModel.getPassword() : null;
				updateRegistration(12, passwordField);
				passwordText = (passwordField != null) ? passwordField.get() : null;
			} else {
				passwordText = null;
			}

			if ((dirtyFlags_ & 0x42040L) != 0L) {
				// viewModel.marketingTickboxChecked
				marketingCheckedField = (viewModel != null) ? viewModel.getMarketingTickboxChecked() : null;
				updateRegistration(13, marketingCheckedField);
				marketingCheckedBoxed = (marketingCheckedField != null) ? marketingCheckedField.get() : null;
				marketingTickboxChecked = ViewDataBinding.safeUnbox(marketingCheckedBoxed);
			} else {
				marketingCheckedBoxed = null;
				marketingCheckedField = null;
				marketingTickboxChecked = false;
			}

			if ((dirtyFlags_ & 0x44040L) != 0L) {
				// viewModel.eulaTickboxChecked
				ObservableValue<Boolean> eulaCheckedField = (viewModel != null) ? viewModel.getEulaTickboxChecked() : null;
				updateRegistration(14, eulaCheckedField);
				eulaTickboxChecked = ViewDataBinding.safeUnbox((eulaCheckedField != null) ? eulaCheckedField.get() : null);
			} else {
				eulaTickboxChecked = false;
			}

			// 0x68740 covers signupAvailable, signupDisabled, confirmVisible, loginAvailable,
			// fieldsValid and the model and full bind, which are all inputs of the signup button.
			// A false signupAvailable sets 0x200000, which opens the fallback path through
			// loginAvailable and confirmVisible.
			long dirtySignupAllowed = dirtyFlags_ & 0x68740L;
			if (dirtySignupAllowed != 0L) {
				// viewModel.signupAvailable
				ObservableValue<Boolean> signupAllowedField = (viewModel != null) ? viewModel.getSignupAvailable() : null;
				updateRegistration(15, signupAllowedField);
				signupAllowed = ViewDataBinding.safeUnbox((signupAllowedField != null) ? signupAllowedField.get() : null);
				if (dirtySignupAllowed != 0L) {
					dirtyFlags_ = signupAllowed ? dirtyFlags_ | 0x400000L : dirtyFlags_ | 0x200000L;
				}
			} else {
				signupAllowed = false;
			}

			if ((dirtyFlags_ & 0x50040L) != 0L) {
				// viewModel.termsTickboxChecked
				termsCheckedField = (viewModel != null) ? viewModel.getTermsTickboxChecked() : null;
				updateRegistration(16, termsCheckedField);
				termsCheckedBoxed = (termsCheckedField != null) ? termsCheckedField.get() : null;
				termsTickboxChecked = ViewDataBinding.safeUnbox(termsCheckedBoxed);
			} else {
				termsCheckedField = null;
				termsCheckedBoxed = null;
				termsTickboxChecked = false;
			}

			// fieldsValid also chooses the confirm field's IME action: SEND when the form is
			// valid, DONE otherwise. The else branch's 0 is never applied, because the matching
			// setter uses the same mask.
			if ((dirtyFlags_ & 0x60040L) != 0L) {
				// viewModel.fieldsValid
				formValidField = (viewModel != null) ? viewModel.getFieldsValid() : null;
				updateRegistration(17, formValidField);
				formValidBoxed = (formValidField != null) ? (Boolean) formValidField.get() : null;
				formValid = ViewDataBinding.safeUnbox(formValidBoxed);
				if ((dirtyFlags_ & 0x80060040L) != 0L) {
					dirtyFlags_ = formValid ? dirtyFlags_ | 0x40000000000000L : dirtyFlags_ | 0x20000000000000L;
				}
				confirmImeOptions = formValid ? EditorInfo.IME_ACTION_SEND : EditorInfo.IME_ACTION_DONE;
			} else {
				formValid = false;
				confirmImeOptions = 0;
				formValidField = null;
				formValidBoxed = null;
			}
		} else {
			artistViewsVisibility = View.VISIBLE;
			marketingTickboxChecked = false;
			signupDisabledClickListener = null;
			signupButtonVisibility = View.VISIBLE;
			loginDisabledClickListener = null;
			tickboxesVisibility = View.VISIBLE;
			eulaHtml = null;
			eulaTickboxChecked = false;
			emailTickboxChecked = false;
			marketingText = null;
			loginAllowed = false;
			confirmVisible = false;
			signupAllowed = false;
			formValid = false;
			confirmImeOptions = 0;
			confirmVisibleBoxed = null;
			showTickboxes = false;
			marketingCheckedBoxed = null;
			marketingCheckedField = null;
			loginAllowedField = null;
			termsCheckedField = null;
			termsCheckedBoxed = null;
			formValidField = null;
			formValidBoxed = null;
			loginAllowedBoxed = null;
			confirmVisibleField = null;
			termsTickboxChecked = false;
			emailText = null;
			emailError = false;
			passwordError = false;
			confirmError = false;
			passwordText = null;
			confirmText = null;
			confirmLayoutVisibility = View.VISIBLE;
		}

		boolean termsFieldPresent;
		Boolean showEmailTickboxBoxed;
		boolean marketingFieldPresent;
		boolean loginUnlocked;
		boolean loginAllowedValue;
		// Second phase: each read below runs only when a first-phase bit says the value can change
		// a result. For example, loginDisabled is read only after loginAvailable was seen true.
		if ((dirtyFlags_ & 0x104440200000L) != 0L) {
			if ((dirtyFlags_ & 0x4000000000L) != 0L) {
				// viewModel.showEmailTickbox
				ObservableValue<Boolean> showEmailTickboxField = (viewModel != null) ? viewModel.getShowEmailTickbox() : null;
				updateRegistration(4, showEmailTickboxField);
				showEmailTickboxBoxed = (showEmailTickboxField != null) ? showEmailTickboxField.get() : null;
			} else {
				showEmailTickboxBoxed = null;
			}
			if ((dirtyFlags_ & 0x40000000L) != 0L) {
				// !viewModel.loginDisabled
				ObservableValue<Boolean> loginDisabledField = (viewModel != null) ? viewModel.getLoginDisabled() : null;
				updateRegistration(5, loginDisabledField);
				// A null loginDisabled unboxes to false, so it counts as not disabled.
				loginUnlocked = !ViewDataBinding.safeUnbox((loginDisabledField != null) ? loginDisabledField.get() : null);
			} else {
				loginUnlocked = false;
			}
			// 0x200000 means signupAvailable was false, so the signup button can still be enabled
			// through loginAvailable. A true value here sets 0x10000000, which asks for
			// confirmVisible next.
			long dirtySignupPath = dirtyFlags_ & 0x200000L;
			if (dirtySignupPath != 0L) {
				ObservableValue<Boolean> loginField = (viewModel != null) ? viewModel.getLoginAvailable() : loginAllowedField;
				updateRegistration(8, loginField);
				loginAllowedValue = ViewDataBinding.safeUnbox((loginField != null) ? loginField.get() : loginAllowedBoxed);
				if (dirtySignupPath != 0L) {
					dirtyFlags_ = loginAllowedValue ? dirtyFlags_ | 0x10000000L : dirtyFlags_ | 0x8000000L;
				}
			} else {
				loginAllowedValue = false;
			}
			if ((dirtyFlags_ & 0x100000000000L) != 0L) {
				ObservableValue<Boolean> marketingField = (viewModel != null) ? viewModel.getMarketingTickboxChecked() : marketingCheckedField;
				updateRegistration(13, marketingField);
				// The marketing checkbox counts as present when its observable holds any non-null
				// value, true or false. A null value or a null observable hides it.
				marketingFieldPresent = ((marketingField != null) ? marketingField.get() : marketingCheckedBoxed) != null;
			} else {
				marketingFieldPresent = false;
			}
			if ((dirtyFlags_ & 0x400000000L) != 0L) {
				ObservableValue<Boolean> termsField = (viewModel != null) ? viewModel.getTermsTickboxChecked() : termsCheckedField;
				updateRegistration(16, termsField);
				// The same non-null test decides whether the terms checkbox is present.
				termsFieldPresent = ((termsField != null) ? termsField.get() : termsCheckedBoxed) != null;
			} else {
				termsFieldPresent = false;
			}
		} else {
			termsFieldPresent = false;
			showEmailTickboxBoxed = null;
			marketingFieldPresent = false;
			loginUnlocked = false;
			loginAllowedValue = false;
		}

		// login: loginAvailable && !loginDisabled
		long dirtyLoginButton = dirtyFlags_ & 0x60160L;
		if (dirtyLoginButton != 0L) {
			// A false loginAvailable forces loginUnlocked off even if loginDisabled read false. A
			// true result sets 0x1000000000000 so fieldsValid gets read below.
			if (!loginAllowed) {
				loginUnlocked = false;
			}
			if (dirtyLoginButton != 0L) {
				if (loginUnlocked) {
					dirtyFlags_ |= 0x1000000000000L;
				} else {
					dirtyFlags_ |= 0x800000000000L;
				}
			}
		} else {
			loginUnlocked = false;
		}

		// The terms checkbox is visible only when showTickboxes is true and its observable is
		// non-null.
		long dirtyTerms = dirtyFlags_ & 0x50840L;
		int termsVisibility;
		if (dirtyTerms != 0L) {
			if (!showTickboxes) {
				termsFieldPresent = false;
			}
			if (dirtyTerms != 0L) {
				dirtyFlags_ = termsFieldPresent ? dirtyFlags_ | 0x400000000000L : dirtyFlags_ | 0x200000000000L;
			}
			if (!termsFieldPresent) {
				termsVisibility = View.GONE;
			} else {
				termsVisibility = View.VISIBLE;
			}
		} else {
			termsVisibility = View.VISIBLE;
		}

		// The email checkbox is visible only when showTickboxes and showEmailTickbox are both
		// true. A null showEmailTickbox unboxes to false and hides it.
		long dirtyEmailTickbox = dirtyFlags_ & 0x40850L;
		int emailTickboxVisibility;
		if (dirtyEmailTickbox != 0L) {
			boolean emailTickboxShown = ViewDataBinding.safeUnbox(Boolean.valueOf(showTickboxes ? safeUnbox(showEmailTickboxBoxed) : false));
			if (dirtyEmailTickbox != 0L) {
				dirtyFlags_ = emailTickboxShown ? dirtyFlags_ | 0x40000000000L : dirtyFlags_ | 0x20000000000L;
			}
			if (!emailTickboxShown) {
				emailTickboxVisibility = View.GONE;
			} else {
				emailTickboxVisibility = View.VISIBLE;
			}
		} else {
			emailTickboxVisibility = View.VISIBLE;
		}

		// The marketing checkbox follows the same rule as terms: showTickboxes true and a non-null
		// observable value.
		long dirtyMarketing = dirtyFlags_ & 0x42840L;
		int marketingVisibility;
		if (dirtyMarketing != 0L) {
			if (!showTickboxes) {
				marketingFieldPresent = false;
			}
			if (dirtyMarketing != 0L) {
				dirtyFlags_ = marketingFieldPresent ? dirtyFlags_ | 0x4000000L : dirtyFlags_ | 0x2000000L;
			}
			marketingVisibility = marketingFieldPresent ? View.VISIBLE : View.GONE;
		} else {
			marketingVisibility = View.VISIBLE;
		}

		boolean signupReady;
		// Reached only on the signup fallback with loginAvailable true, where signupReady becomes
		// !confirmVisible. Example: signupAvailable false, loginAvailable true and confirmVisible
		// false give signupReady true; with confirmVisible true it is false. The confirm branch
		// bits are set again so the IME-action reads still follow.
		if ((dirtyFlags_ & 0x10000000L) != 0L) {
			ObservableValue<Boolean> confirmField = (viewModel != null) ? viewModel.getConfirmVisible() : confirmVisibleField;
			updateRegistration(10, confirmField);
			confirmVisible = ViewDataBinding.safeUnbox((confirmField != null) ? confirmField.get() : confirmVisibleBoxed);
			if ((dirtyFlags_ & 0x60440L) != 0L) {
				if (confirmVisible) {
					dirtyFlags_ |= 0x100000000L;
				} else {
					dirtyFlags_ |= 0x80000000L;
				}
			}
			if ((dirtyFlags_ & 0x40440L) != 0L) {
				if (confirmVisible) {
					dirtyFlags_ |= 0x10000000000L;
				} else {
					dirtyFlags_ |= 0x8000000000L;
				}
			}
			signupReady = !confirmVisible;
		} else {
			signupReady = false;
		}

		// In the first phase fieldsValid was read only under 0x60040. A pass started by
		// loginAvailable or loginDisabled alone needs it here. Example: dirtyFlags_ 0x100,
		// loginAvailable true, loginDisabled false and fieldsValid true lead through 0x40000000
		// and this bit to an enabled login button.
		if ((dirtyFlags_ & 0x1000000000000L) != 0L) {
			formValidField = (viewModel != null) ? viewModel.getFieldsValid() : formValidField;
			updateRegistration(17, formValidField);
			formValidBoxed = (formValidField != null) ? (Boolean) formValidField.get() : formValidBoxed;
			formValid = ViewDataBinding.safeUnbox(formValidBoxed);
			if ((dirtyFlags_ & 0x80060040L) != 0L) {
				dirtyFlags_ = formValid ? dirtyFlags_ | 0x40000000000000L : dirtyFlags_ | 0x20000000000000L;
			}
		}

		// Cancels the fallback unless it actually ran and saw loginAvailable true. A true
		// signupAvailable turns signupReady back on just below.
		if ((dirtyFlags_ & 0x200000L) == 0L || !loginAllowedValue) {
			signupReady = false;
		}

		boolean loginButtonEnabled;
		// Login is enabled only when loginAvailable is true, loginDisabled is not, and fieldsValid
		// is true.
		if ((dirtyFlags_ & 0x60160L) != 0L) {
			loginButtonEnabled = loginUnlocked ? formValid : false;
		} else {
			loginButtonEnabled = false;
		}

		// signup: signupAvailable || (loginAvailable && !confirmVisible)
		long dirtySignup = dirtyFlags_ & 0x68740L;
		// A true signupAvailable makes signupReady true without the fallback. A ready result sets
		// 0x4000000000000, and only then is signupDisabled read.
		if (dirtySignup != 0L) {
			if (signupAllowed) {
				signupReady = true;
			}
			if (dirtySignup != 0L) {
				dirtyFlags_ = signupReady ? dirtyFlags_ | 0x4000000000000L : dirtyFlags_ | 0x2000000000000L;
			}
		} else {
			signupReady = false;
		}

		boolean signupUnlocked;
		if ((dirtyFlags_ & 0x4000000000000L) != 0L) {
			// !viewModel.signupDisabled
			ObservableValue<Boolean> signupDisabledField = (viewModel != null) ? viewModel.getSignupDisabled() : null;
			updateRegistration(9, signupDisabledField);
			signupUnlocked = !ViewDataBinding.safeUnbox((signupDisabledField != null) ? signupDisabledField.get() : null);
		} else {
			signupUnlocked = false;
		}

		// 0x80000000 means the confirm field is hidden. fieldsValid is read here so the password
		// field can take the confirm field's action, SEND when valid and DONE otherwise, in place
		// of NEXT.
		if ((dirtyFlags_ & 0x80000000L) != 0L) {
			if (viewModel != null) {
				formValidField = viewModel.getFieldsValid();
			}
			updateRegistration(17, formValidField);
			if (formValidField != null) {
				formValidBoxed = (Boolean) formValidField.get();
			}
			formValid = ViewDataBinding.safeUnbox(formValidBoxed);
			if ((dirtyFlags_ & 0x80060040L) != 0L) {
				dirtyFlags_ = formValid ? dirtyFlags_ | 0x40000000000000L : dirtyFlags_ | 0x20000000000000L;
			}
			confirmImeOptions = formValid ? EditorInfo.IME_ACTION_SEND : EditorInfo.IME_ACTION_DONE;
		}

		int passwordImeOptions;
		// Example: with confirm visible, the password field gets IME_ACTION_NEXT. With confirm
		// hidden and fieldsValid true, it gets IME_ACTION_SEND.
		if ((dirtyFlags_ & 0x60440L) != 0L) {
			passwordImeOptions = confirmVisible ? EditorInfo.IME_ACTION_NEXT : confirmImeOptions;
		} else {
			passwordImeOptions = 0;
		}

		long dirtySignupButton = dirtyFlags_ & 0x68740L;
		if (dirtySignupButton != 0L) {
			// signupUnlocked keeps its !signupDisabled value only when signupReady is true. A true
			// result sets 0x1000000000, which reads fieldsValid for the last step.
			if (!signupReady) {
				signupUnlocked = false;
			}
			if (dirtySignupButton != 0L) {
				dirtyFlags_ = signupUnlocked ? dirtyFlags_ | 0x1000000000L : dirtyFlags_ | 0x800000000L;
			}
		} else {
			signupUnlocked = false;
		}

		if ((dirtyFlags_ & 0x1000000000L) != 0L) {
			if (viewModel != null) {
				formValidField = viewModel.getFieldsValid();
			}
			updateRegistration(17, formValidField);
			formValid = ViewDataBinding.safeUnbox((formValidField != null) ? (Boolean) formValidField.get() : formValidBoxed);
			if ((dirtyFlags_ & 0x80060040L) != 0L) {
				if (formValid) {
					dirtyFlags_ |= 0x40000000000000L;
				} else {
					dirtyFlags_ |= 0x20000000000000L;
				}
			}
		}

		long dirtySignupEnabled = dirtyFlags_ & 0x68740L;
		// Signup is enabled when (signupAvailable or (loginAvailable and not confirmVisible)),
		// signupDisabled is false and fieldsValid is true. Example: false, true, false, false,
		// true gives enabled; making confirmVisible true disables it.
		boolean signupButtonEnabled = dirtySignupEnabled != 0L ? (signupUnlocked ? formValid : false) : false;

		// first binding pass only
		if ((dirtyFlags_ & 0x40000L) != 0L) {
			// Click listeners, checkbox and text listeners, and field setup are applied only when
			// 0x40000 is set, not on ordinary value changes. setMatchingField is given the confirm
			// field together with the password field.
			loginButton.setOnClickListener(loginClickListener);
			signupButton.setOnClickListener(signupClickListener);
			CompoundButtonBindingAdapter.setListeners(emailCheckBox, null, emailCheckListener);
			// Pairing goes by checkbox: marketingCheckBox gets passwordCheckListener, eulaCheckBox
			// gets marketingCheckListener and termsCheckBox gets eulaCheckListener. Each listener
			// reads the box it is installed on.
			CompoundButtonBindingAdapter.setListeners(marketingCheckBox, null, passwordCheckListener);
			CompoundButtonBindingAdapter.setListeners(eulaCheckBox, null, marketingCheckListener);
			CompoundButtonBindingAdapter.setListeners(termsCheckBox, null, eulaCheckListener);
			TextViewBindingAdapter.setTextWatcher(emailEditText, null, null, null, emailTextListener);
			InputFieldAdapters.setUpField(emailEditText);
			FieldTypeAdapters.setFieldType(emailEditText, "email");
			TextViewBindingAdapter.setTextWatcher(passwordEditText, null, null, null, passwordTextListener);
			InputFieldAdapters.setUpField(passwordEditText);
			InputFieldAdapters.setUpPasswordField(passwordEditText);
			TextViewBindingAdapter.setTextWatcher(confirmEditText, null, null, null, confirmTextListener);
			InputFieldAdapters.setUpField(confirmEditText);
			MatchingFieldAdapters.setMatchingField(confirmEditText, passwordEditText);
			forgotPasswordText.setOnClickListener(forgotPasswordClickListener);
			// The forgot-password text comes from resources and is set as HTML.
			ViewBindings.setHtmlText(forgotPasswordText, forgotPasswordText.getResources().getString(R.string.forgot_password));
		}
		// These depend only on the model reference: both disabled-click listeners and the signup
		// button's visibility.
		if ((dirtyFlags_ & 0x40040L) != 0L) {
			loginButton.setOnDisabledClickListener(loginDisabledClickListener);
			signupButton.setVisibility(signupButtonVisibility);
			signupButton.setOnDisabledClickListener(signupDisabledClickListener);
		}
		if ((dirtyFlags_ & 0x60160L) != 0L) {
			loginButton.setEnabled(loginButtonEnabled);
		}
		if (dirtySignupEnabled != 0L) {
			signupButton.setEnabled(signupButtonEnabled);
		}
		if ((dirtyFlags_ & 0x40850L) != 0L) {
			emailCheckBox.setVisibility(emailTickboxVisibility);
		}
		if ((dirtyFlags_ & 0x40044L) != 0L) {
			CompoundButtonBindingAdapter.setChecked(emailCheckBox, emailTickboxChecked);
		}
		if ((dirtyFlags_ & 0x42840L) != 0L) {
			marketingCheckBox.setVisibility(marketingVisibility);
		}
		// The marketing label, the licence HTML and the forgot-password visibility all come from
		// the artist block, so they update on artist or model changes.
		if ((dirtyFlags_ & 0x40048L) != 0L) {
			TextViewBindingAdapter.setText(marketingCheckBox, marketingText);
			ViewBindings.setHtmlText(eulaText, eulaHtml);
			forgotPasswordText.setVisibility(artistViewsVisibility);
		}
		if ((dirtyFlags_ & 0x42040L) != 0L) {
			CompoundButtonBindingAdapter.setChecked(marketingCheckBox, marketingTickboxChecked);
		}
		if ((dirtyFlags_ & 0x40848L) != 0L) {
			// The licence checkbox and its text show only when an artist is present and
			// showTickboxes is true, while the forgot-password text follows the artist alone.
			eulaCheckBox.setVisibility(artistViewsVisibility == View.VISIBLE ? tickboxesVisibility : View.GONE);
			eulaText.setVisibility(artistViewsVisibility == View.VISIBLE ? tickboxesVisibility : View.GONE);
		}
		if ((dirtyFlags_ & 0x44040L) != 0L) {
			CompoundButtonBindingAdapter.setChecked(eulaCheckBox, eulaTickboxChecked);
		}
		if ((dirtyFlags_ & 0x50840L) != 0L) {
			termsCheckBox.setVisibility(termsVisibility);
		}
		if ((dirtyFlags_ & 0x50040L) != 0L) {
			CompoundButtonBindingAdapter.setChecked(termsCheckBox, termsTickboxChecked);
		}
		if ((dirtyFlags_ & 0x40041L) != 0L) {
			TextViewBindingAdapter.setText(emailEditText, emailText);
		}
		if ((dirtyFlags_ & 0x40042L) != 0L) {
			// All three error states come from the one fieldErrors map, so they are applied
			// together.
			FieldErrorAdapters.setShowError(emailEditText, emailError);
			FieldErrorAdapters.setShowError(passwordEditText, passwordError);
			FieldErrorAdapters.setShowError(confirmEditText, confirmError);
		}
		if ((dirtyFlags_ & 0x41040L) != 0L) {
			TextViewBindingAdapter.setText(passwordEditText, passwordText);
		}
		if ((dirtyFlags_ & 0x60440L) != 0L && getBuildSdkInt() >= 3) {
			passwordEditText.setImeOptions(passwordImeOptions);
		}
		if ((dirtyFlags_ & 0x400c0L) != 0L) {
			TextViewBindingAdapter.setText(confirmEditText, confirmText);
		}
		if ((dirtyFlags_ & 0x60040L) != 0L && getBuildSdkInt() >= 3) {
			confirmEditText.setImeOptions(confirmImeOptions);
		}
		// The confirm input layout hides when confirmVisible is false or null.
		if ((dirtyFlags_ & 0x40440L) != 0L) {
			confirmLayout.setVisibility(confirmLayoutVisibility);
		}
	}

	/**
	 * Dispatches by the id each BindingClickListener was built with: 1 is login, 2 is signup and 3
	 * is forgot password. With no view model the click is ignored, and unknown ids do nothing.
	 */
	@Override
	public final void onClick(int sourceId, View callbackArg) {
		switch (sourceId) {
			case 1: {
				// login button
				LoginSignupFieldsVM viewModel = this.viewModel;
				if (viewModel != null) {
					viewModel.onLoginClick(callbackArg);
				}
				break;
			}
			case 2: {
				// signup button
				LoginSignupFieldsVM viewModel = this.viewModel;
				if (viewModel != null) {
					viewModel.onSignupClick(callbackArg);
				}
				break;
			}
			case 3: {
				// forgot password text
				LoginSignupFieldsVM viewModel = this.viewModel;
				if (viewModel != null) {
					viewModel.onForgotPasswordClick(callbackArg);
				}
				break;
			}
			default:
				break;
		}
	}
}
