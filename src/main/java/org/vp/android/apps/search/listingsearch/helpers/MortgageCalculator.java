/*
 * Computes and formats the monthly cost of buying a listing. The fields start from
 * MortgageCalculatorDefaults through refreshMortCalcDefaults. The string setters parse user input
 * into those fields and keep the old value when they find no number. The private helpers recompute
 * down payment, loan, principal and interest, and PMI from the fields on every call. The public
 * String methods format the results, so each reflects the latest setters. Purchase price and
 * property taxes stay at 0 until set.
 */
package org.vp.android.apps.search.listingsearch.helpers;

import android.content.Context;

import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Monthly payment of a listing: principal and interest by standard amortisation, plus monthly
 * taxes, insurance and PMI. Starts from MortgageCalculatorDefaults; taxes and insurance are
 * entered yearly, the rate as an annual percent and the term in years.
 */
public class MortgageCalculator {
    private double purchasePrice;
    private double downPaymentPercent;
    private double rate;
    private double term;
    private double propertyTaxes;
    private double insurance;
    private double pmiRate;
    private double pmiThreshold;
    private String[] termList = new String[0];
    private int lowerMtgRate;
    private int upperMtgRate;

    public MortgageCalculator(Context ctx) {
        refreshMortCalcDefaults();
    }

    /**
     * Re-reads rate, term, term list, rate bounds, down payment %, insurance and PMI from the
     * defaults.
     */
    public void refreshMortCalcDefaults() {
        HashMap<String, Object> d = MortgageCalculatorDefaults.getInstance().getDefaults();
        rate = HashMapHelper.getDouble(d, "RATE");
        term = HashMapHelper.getDouble(d, "TERM");
        lowerMtgRate = HashMapHelper.getInt(d, "MIN_RATE");
        upperMtgRate = HashMapHelper.getInt(d, "MAX_RATE");
        downPaymentPercent = HashMapHelper.getDouble(d, "DOWN_PAYMENT_PERCENT");
        insurance = HashMapHelper.getDouble(d, "INSURANCE");
        pmiRate = HashMapHelper.getDouble(d, "PMI_RATE");
        pmiThreshold = HashMapHelper.getDouble(d, "PMI_THRESHOLD");
        // The term list is rebuilt rather than merged. Each entry is read as a number and
        // truncated to whole years, so 30.0 becomes "30".
        ArrayList terms = HashMapHelper.getArrayList(d, "TERMS");
        termList = new String[terms.size()];
        for (int i = 0; i < termList.length; i++) {
            termList[i] = String.valueOf((int) StringHelper.doubleValue(terms.get(i)));
        }
    }

    /**
     * The number in s (currency signs and grouping dropped), or current when there is none.
     */
    private static double parse(String s, double current) {
        // Only digits, dot and minus are kept, so "$250,000" becomes "250000". A result that is
        // not a number, such as "" or "1.2.3", makes parseDouble throw, and current is returned
        // instead.
        String n = s == null ? "" : s.replaceAll("[^0-9.\\-]", "");
        try {
            return Double.parseDouble(n);
        } catch (NumberFormatException e) {
            return current;
        }
    }

    public void setPurchasePriceString(String s) {
        purchasePrice = parse(s, purchasePrice);
    }

    public void setPropertyTaxesString(String s) {
        propertyTaxes = parse(s, propertyTaxes);
    }

    public void setInsuranceString(String s) {
        insurance = parse(s, insurance);
    }

    public void setRateString(String s) {
        rate = parse(s, rate);
    }

    public void setTermString(String s) {
        term = parse(s, term);
    }

    public void setDownPaymentPercentageString(String s) {
        downPaymentPercent = parse(s, downPaymentPercent);
    }

    public void setDownPaymentString(String s) {
        // NaN is the fallback value, so input with no number can be told apart and ignored.
        double amount = parse(s, Double.NaN);
        // The amount becomes a percent of the current purchase price: 50,000 on 250,000 gives 20.
        // The price must therefore be set first. With a price of 0, the percent stays unchanged.
        if (!Double.isNaN(amount) && purchasePrice != 0) {
            downPaymentPercent = amount / purchasePrice * 100;
        }
    }

    public double getPurchasePrice() {
        return purchasePrice;
    }

    public double getRate() {
        return rate;
    }

    public double getTerm() {
        return term;
    }

    public String[] getTermList() {
        return termList;
    }

    /**
     * Whole percents read from MIN_RATE and MAX_RATE. Nothing in this class limits rate to them.
     */
    public int lowerMtgRate() {
        return lowerMtgRate;
    }

    public int upperMtgRate() {
        return upperMtgRate;
    }

    private double downPayment() {
        // The down payment is always derived from the percent, so a new purchase price keeps the
        // percent, not the amount.
        return purchasePrice * downPaymentPercent / 100;
    }

    private double loanAmount() {
        return purchasePrice - downPayment();
    }

    /**
     * M = L*r/(1-(1+r)^-n) with r the monthly rate and n the months; L/n when r is 0.
     */
    private double mortgagePayment() {
        // The annual percent becomes a monthly fraction: 6 becomes 0.005. The term becomes months:
        // 30 years gives n = 360.
        double r = rate / 1200;
        double n = term * 12;
        // A term of zero or less returns 0 instead of dividing by zero.
        if (n <= 0) {
            return 0;
        }
        // Example: 200,000 at 6% over 30 years gives 200000*0.005/(1-1.005^-360), about 1199.10.
        // At 0% this falls back to straight division: 200000/360, about 555.56.
        return r == 0 ? loanAmount() / n : loanAmount() * r / (1 - Math.pow(1 + r, -n));
    }

    private double pmiPayment() {
        // PMI applies only while the down payment percent is strictly below the threshold. With a
        // threshold of 20, 10% down on 250,000 and a 0.5% rate, it is 225000*0.5/100/12 = 93.75 a
        // month. At exactly 20% down it is 0.
        return downPaymentPercent < pmiThreshold ? loanAmount() * pmiRate / 100 / 12 : 0;
    }

    private static String money(double d) {
        // Whole US dollars, rounded by DecimalFormat's default half-even mode, so 93.75 shows as
        // "$94".
        NumberFormat f = NumberFormat.getCurrencyInstance(Locale.US);
        f.setMaximumFractionDigits(0);
        return f.format(d);
    }

    public String purchasePriceString() {
        return money(purchasePrice);
    }

    public String downPaymentString() {
        return money(downPayment());
    }

    public String downPaymentPercentString() {
        // Up to two decimals, with no trailing zeros: 20 gives "20%" and 12.5 gives "12.5%".
        return new DecimalFormat("0.##").format(downPaymentPercent) + "%";
    }

    public String loanAmountString() {
        return money(loanAmount());
    }

    public String rateString() {
        return new DecimalFormat("0.###").format(rate) + "%";
    }

    public String termString() {
        // The cast truncates, so a term of 15.9 shows as "15 years".
        return (int) term + " years";
    }

    public String propertyTaxesString() {
        return money(propertyTaxes);
    }

    public String insuranceString() {
        return money(insurance);
    }

    public String mortgagePaymentString() {
        return money(mortgagePayment());
    }

    public String taxPaymentString() {
        // The yearly amount is spread over 12 months: taxes of 3,000 show as $250.
        return money(propertyTaxes / 12);
    }

    public String insurancePaymentString() {
        return money(insurance / 12);
    }

    public String pmiPaymentString() {
        return money(pmiPayment());
    }

    public String totalPaymentString() {
        // The unrounded parts are summed and rounded once. The total can therefore differ by a
        // dollar from adding up the displayed parts.
        return money(mortgagePayment() + propertyTaxes / 12 + insurance / 12 + pmiPayment());
    }
}
