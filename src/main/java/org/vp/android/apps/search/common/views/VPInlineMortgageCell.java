/*
 * Shows an inline mortgage calculator inside a table cell. One MortgageCalculator holds every
 * figure; each tappable field opens a dialog whose OK handler writes the new value into the
 * calculator and then calls updateViewValues, which redraws every label from it.
 * configureCellForValues builds the calculator on its first call only, seeding it from the TAXES
 * and PRICE entries. When no calculator defaults are loaded, it reloads them and seeds again. Each
 * redraw also copies price, down payment, rate and term into the stored lead data map when lead
 * tracking is on, and broadcasts that map locally.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.listingsearch.helpers.MortgageCalculator;
import org.vp.android.apps.search.listingsearch.helpers.MortgageCalculatorDefaults;

public class VPInlineMortgageCell extends VPTableViewCell {
	private static final String _TAG = VPInlineMortgageCell.class.getName();

	/**
	 * Shared by the redraw and every dialog handler, and created lazily in configureCellForValues,
	 * so taps and updateViewValues need that method to have run first.
	 */
	MortgageCalculator mortgageCalculator;
	private TextView headerTotalPaymentString;
	private TextView purchasePrice;
	private TextView downPaymentLabel;
	private TextView mortgageAmount;
	private TextView mortgageRate;
	private TextView mortgageTerm;
	private TextView insurance;
	private TextView taxes;
	private TextView mortgagePaymentTotal;
	private TextView mortgagePaymentTaxes;
	private TextView mortgagePaymentPMI;
	private TextView insurancePayment;
	/**
	 * The map returned for LEADBOOSTER_DATA; updateViewValues writes the current figures into it
	 * before every broadcast.
	 */
	private HashMap<String, Object> leadBoosterData;

	/**
	 * Inflates without attaching to the parent, so the host is left to place mView. Six fields
	 * open edit dialogs; the loan amount and payment labels are display-only.
	 */
	public VPInlineMortgageCell(Object object, ViewGroup parent) {
		super(object, parent);

		mView = LayoutInflater.from(ctx).inflate(
				R.layout.vp_inline_mortgage_cell, parent, false);

		headerTotalPaymentString = (TextView) mView
				.findViewById(R.id.headerTotalPaymentString);
		purchasePrice = (TextView) mView.findViewById(R.id.purchasePrice);
		downPaymentLabel = (TextView) mView.findViewById(R.id.downPaymentLabel);
		mortgageAmount = (TextView) mView.findViewById(R.id.mortgageAmount);
		mortgageRate = (TextView) mView.findViewById(R.id.mortgageRate);
		mortgageTerm = (TextView) mView.findViewById(R.id.mortgageTerm);
		insurance = (TextView) mView.findViewById(R.id.insurance);
		taxes = (TextView) mView.findViewById(R.id.taxes);
		mortgagePaymentTotal = (TextView) mView
				.findViewById(R.id.mortgagePaymentTotal);
		mortgagePaymentTaxes = (TextView) mView.findViewById(R.id.mortgagePaymentTaxes);
		mortgagePaymentPMI = (TextView) mView.findViewById(R.id.mortgagePaymentPMI);
		insurancePayment = (TextView) mView.findViewById(R.id.insurancePayment);

		purchasePrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				purchasePriceTap();

			}
		});
		downPaymentLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downPaymentTap();
			}
		});
		mortgageRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rateTap();
			}
		});
		mortgageTerm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				termTap();
			}
		});
		insurance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				insuranceTap();
			}
		});
		taxes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				taxesTap();
			}
		});
	}

	@Override
	public void configureCellForValues(Context context,
			final HashMap<String, Object> values) {
		super.configureCellForValues(context, values);

		// A later call with a different map keeps the existing calculator and its edits; only the
		// first call's TAXES, PRICE and LEADBOOSTER_DATA entries are read here.
		if (mortgageCalculator == null) {
			mortgageCalculator = new MortgageCalculator(context);
			mortgageCalculator.setPropertyTaxesString(HashMapHelper.getString(
					values, "TAXES"));
			mortgageCalculator.setPurchasePriceString(HashMapHelper.getString(
					values, "PRICE"));
			this.leadBoosterData = HashMapHelper.getHashMap(values, "LEADBOOSTER_DATA");
		}

		// Redraws at once with whatever defaults are present; if none are loaded, the callback
		// below redraws again after the reload.
		updateViewValues();

		if (MortgageCalculatorDefaults.getInstance().getDefaults().size() == 0) {
			// Defaults not loaded yet: reload them and refresh the values when done.
			MortgageCalculatorDefaults.getInstance().reInit(context, new VPCallback() {
					@Override
					public void onPostExecute(Object object) {
						// Taxes and price are applied again from the same values map after the
						// reloaded defaults are pulled in, so the listing's figures are the last
						// ones set.
						mortgageCalculator.refreshMortCalcDefaults();
						mortgageCalculator.setPropertyTaxesString(HashMapHelper.getString(
								values, "TAXES"));
						mortgageCalculator.setPurchasePriceString(HashMapHelper.getString(
								values, "PRICE"));
						updateViewValues();
					}
			});
		}
	}

	private void updateViewValues() {
		// The broadcast carries the event number 3, a type string and the updated map;
		// LocalBroadcastManager delivers it only to in-process receivers registered for that
		// action.
		if (AppDefaults.getInstance().usesLeadBoosterTracking()) {
			if (this.leadBoosterData != null) {
				this.leadBoosterData.put("downpayment",
						mortgageCalculator.downPaymentString());
				this.leadBoosterData
						.put("price", mortgageCalculator.getPurchasePrice());
				this.leadBoosterData.put("rate", mortgageCalculator.getRate());
				this.leadBoosterData.put("term", mortgageCalculator.termString());
				Intent broadcastEvent = new Intent(
						ctx.getString(R.string.leadbooster_broadcast_event));
				broadcastEvent.putExtra("EXTRA_LEADBOOSTER_EVENT", 3);
				broadcastEvent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE",
						"realestate.calculatedMortgagePayment");
				broadcastEvent.putExtra("EXTRA_LEADBOOSTER_DATA", this.leadBoosterData);
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(broadcastEvent);
			}
			else {
				VPLog.w(_TAG, "leadBoosterData is null, skipping Lead Booster post.");
			}
		}

		// Every label is reset on each call, so derived lines such as the loan amount and the
		// payment breakdown follow any single edited input.
		headerTotalPaymentString.setText(mortgageCalculator.totalPaymentString());
		purchasePrice.setText(mortgageCalculator.purchasePriceString());
		downPaymentLabel.setText(mortgageCalculator.downPaymentString());
		mortgageAmount.setText(mortgageCalculator.loanAmountString());
		mortgageRate.setText(mortgageCalculator.rateString());
		mortgageTerm.setText(mortgageCalculator.termString());
		insurance.setText(mortgageCalculator.insuranceString());
		taxes.setText(mortgageCalculator.propertyTaxesString());
		mortgagePaymentTotal.setText(mortgageCalculator.mortgagePaymentString());
		mortgagePaymentTaxes.setText(mortgageCalculator.taxPaymentString());
		mortgagePaymentPMI.setText(mortgageCalculator.pmiPaymentString());
		insurancePayment.setText(mortgageCalculator.insurancePaymentString());
	}

	/**
	 * Numeric entry dialog prefilled with the current taxes text; OK passes the raw text to the
	 * calculator and redraws, while Cancel changes nothing. Hiding the keyboard is tried for
	 * either button; the cast fails only when the context is not a UniversalActivity, which is
	 * logged and ignored. The keyboard is forced open after the dialog is shown so the field is
	 * ready for typing.
	 */
	private void taxesTap() {
		final EditText input = new EditText(mView.getContext());
		input.setHint("Yearly Taxes");
		input.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		DialogHelper.showAlert(mView.getContext(), input, "Taxes",
				mortgageCalculator.propertyTaxesString(), "OK", null, "Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							KeyboardHelper.hide(
									(UniversalActivity) mView.getContext());
						} catch (ClassCastException e) {
							VPLog.w(_TAG, "Could not close keyboard: " + e.toString());
						}
						if (which == DialogInterface.BUTTON_POSITIVE) {
							mortgageCalculator.setPropertyTaxesString(input.getText()
									.toString());
							updateViewValues();
						}
					}
				});
		KeyboardHelper.forceOpen(input);
	}

	/**
	 * Same pattern as taxesTap, writing the entered text through setInsuranceString.
	 */
	private void insuranceTap() {
		final EditText input = new EditText(mView.getContext());
		input.setHint("Yearly Insurance");
		input.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		DialogHelper.showAlert(mView.getContext(), input, "Insurance",
				mortgageCalculator.insuranceString(), "OK", null, "Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							KeyboardHelper.hide(
									(UniversalActivity) mView.getContext());
						} catch (ClassCastException e) {
							VPLog.w(_TAG, "Could not close keyboard: " + e.toString());
						}
						if (which == DialogInterface.BUTTON_NEGATIVE) {

						}
						else if (which == DialogInterface.BUTTON_POSITIVE) {
							mortgageCalculator.setInsuranceString(input.getText()
									.toString());
							updateViewValues();
						}
					}
				});
		KeyboardHelper.forceOpen(input);
	}

	/**
	 * The current term is cast to int and compared as text with the term list, so a term of 30.0
	 * matches the entry "30"; if no entry matches, the picker keeps its starting index. Blocking
	 * descendant focus stops the picker's own text field from taking focus and editing.
	 */
	private void termTap() {
		int currentTerm = (int) mortgageCalculator.getTerm();
		VPLog.d(_TAG, "currentTerm: " + currentTerm);

		LayoutInflater inflater = LayoutInflater.from(mView.getContext());
		View dialogView;

		dialogView = inflater.inflate(
				R.layout.mortgage_calculator_one_column_picker_dialog, null);

		NumberPicker picker;
		picker = (NumberPicker) dialogView.findViewById(R.id.column_one_picker);

		// The picker works on indexes into this array, and the OK handler maps the chosen index
		// back to its string.
		final String[] termList = mortgageCalculator.getTermList();
		if (termList.length > 0) {
			picker.setMinValue(0);
			picker.setMaxValue(termList.length - 1);
			picker.setDisplayedValues(termList);
			picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			for (int i = 0; i < termList.length; i++) {
				if (termList[i].equals(currentTerm + "")) {
					picker.setValue(i);
					break;
				}
			}
		}

		final NumberPicker finalPicker = picker;
		DialogHelper.showAlert(mView.getContext(), dialogView, "Term", null,
				"OK", null, "Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							KeyboardHelper.hide(
									(UniversalActivity) mView.getContext());
						} catch (ClassCastException e) {
							VPLog.w(_TAG, "Could not close keyboard: " + e.toString());
						}
						// An empty term list (defaults not loaded) leaves the term as it is.
						if (which == DialogInterface.BUTTON_POSITIVE && termList.length > 0) {
							mortgageCalculator.setTermString(
									termList[finalPicker.getValue()]);
							updateViewValues();
						}
					}
				});
	}

	/**
	 * Splits the rate into a whole-percent picker bounded by lowerMtgRate and upperMtgRate and a
	 * hundredths picker; for example, 3.875 gives whole 3 and fraction 0.875.
	 */
	private void rateTap() {
		double _currentRate = mortgageCalculator.getRate();
		int _wholePartCurrentRate = (int) _currentRate;
		double _fractPartCurrentRate = _currentRate - _wholePartCurrentRate;
		LayoutInflater inflater = LayoutInflater.from(mView.getContext());
		View dialogView;

		dialogView = inflater.inflate(
				R.layout.mortgage_calculator_two_column_picker_dialog, null);

		NumberPicker wholePercentPicker, fractPercentPicker;
		wholePercentPicker = (NumberPicker) dialogView.findViewById(R.id.column_one_picker);
		fractPercentPicker = (NumberPicker) dialogView.findViewById(R.id.column_two_picker);

		wholePercentPicker.setMinValue(mortgageCalculator.lowerMtgRate());
		wholePercentPicker.setMaxValue(mortgageCalculator.upperMtgRate());
		wholePercentPicker.setValue(_wholePartCurrentRate);
		wholePercentPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// hundredths of a percent, always two digits (".05", ".50")
		final String[] fractions = new String[100];
		for (int i = 0; i < 100; i++) {
			fractions[i] = "." + (i < 10 ? "0" : "") + i;
		}

		fractPercentPicker.setMinValue(0);
		fractPercentPicker.setMaxValue(99);
		fractPercentPicker.setDisplayedValues(fractions);
		// Picks the nearest hundredth: 0.875 * 100 = 87.5 rounds to 88, which shows as ".88".
		int roundedFract = (int) Math.round(_fractPartCurrentRate * 100);
		fractPercentPicker.setValue(roundedFract);
		fractPercentPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		final NumberPicker finalWholePickerResult = wholePercentPicker;
		final NumberPicker finalFractPickerResult = fractPercentPicker;

		// popup
		DialogHelper.showAlert(mView.getContext(), dialogView, "Rate", null,
				"OK", null, "Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							KeyboardHelper.hide(
									(UniversalActivity) mView.getContext());
						} catch (ClassCastException e) {
							VPLog.w(_TAG, "Could not close keyboard: " + e.toString());
						}
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// Joins the whole value and the fraction text, so 3 and ".88" become
							// "3.88" for the calculator.
							mortgageCalculator.setRateString(
									finalWholePickerResult.getValue()
											+ fractions[finalFractPickerResult.getValue()]);
							updateViewValues();
						}
					}
				});
	}

	/**
	 * Same pattern as taxesTap, writing the entered text through setPurchasePriceString.
	 */
	private void purchasePriceTap() {
		final EditText input = new EditText(mView.getContext());
		input.setHint("Price");
		input.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		DialogHelper.showAlert(mView.getContext(), input, "Purchase Price",
				mortgageCalculator.purchasePriceString(), "OK", null, "Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							KeyboardHelper.hide(
									(UniversalActivity) mView.getContext());
						} catch (ClassCastException e) {
							VPLog.w(_TAG, "Could not close keyboard: " + e.toString());
						}
						if (which == DialogInterface.BUTTON_NEGATIVE) {

						}
						else if (which == DialogInterface.BUTTON_POSITIVE) {
							mortgageCalculator.setPurchasePriceString(input.getText()
									.toString());
							updateViewValues();
						}
					}
				});
		KeyboardHelper.forceOpen(input);
	}

	/**
	 * Two steps: a list dialog picks the entry format, then a numeric dialog takes the value.
	 * Index 0 edits the percent, prefilled with downPaymentPercentString; index 1 edits the dollar
	 * amount, prefilled with downPaymentString. Each OK writes through the matching setter and
	 * redraws.
	 */
	private void downPaymentTap() {

		CharSequence[] choices;
		choices = new CharSequence[] { "Percent (%)", "Dollar Value ($)" };

		DialogHelper.showAlert(mView.getContext(), choices,
				"Choose An Entry Format", null, null, null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A fresh EditText is made per choice, so the follow-up dialog never
						// reuses an earlier field.
						final EditText input = new EditText(
								mView.getContext());
						input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
						switch (which) {
						case 0: // Percentage
							DialogHelper.showAlert(mView.getContext(), input,
									"Down Payment Percent",
									mortgageCalculator
											.downPaymentPercentString(),
									"OK", null, "Cancel",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												KeyboardHelper.hide((UniversalActivity) mView.getContext());
											} catch (ClassCastException e) {
												VPLog.w(_TAG, "Could not close keyboard: " + e.toString());
											}
											if (which == DialogInterface.BUTTON_POSITIVE) {
												mortgageCalculator
														.setDownPaymentPercentageString(input
																.getText()
																.toString());
												updateViewValues();
											}
										}
									});
							KeyboardHelper.forceOpen(input);

							break;
						case 1: // Dollar Value

							DialogHelper.showAlert(mView.getContext(), input,
									"Down Payment Amount",
									mortgageCalculator.downPaymentString(),
									"OK", null, "Cancel",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												KeyboardHelper.hide((UniversalActivity) mView.getContext());
											} catch (ClassCastException e) {
												VPLog.w(_TAG, "Could not close keyboard: " + e.toString());
											}
											if (which == DialogInterface.BUTTON_POSITIVE) {
												mortgageCalculator
														.setDownPaymentString(input
																.getText()
																.toString());
												updateViewValues();
											}
										}
									});
							KeyboardHelper.forceOpen(input);
							break;

						default:
							break;
						}
					}
				}, null);

	}
}
