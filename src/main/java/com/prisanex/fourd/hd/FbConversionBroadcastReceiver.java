/*
 * A broadcast receiver that, on each broadcast, works out a currency and cost from the system
 * locale's country. When the install referrer flag is set, it passes these, with a fixed id, type
 * and quantity of 1, to logEvent as a discounted price. It then cancels the alarm whose
 * PendingIntent targets this same receiver. An exception anywhere in onReceive skips the remaining
 * steps, including the cancel.
 */
package com.prisanex.fourd.hd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public class FbConversionBroadcastReceiver extends BroadcastReceiver {

    /**
     * The alarm is identified by this receiver's explicit intent and request code 9;
     * AlarmManager.cancel matches a PendingIntent built the same way.
     */
    private PendingIntent createPendingIntent(Context context) {
        Intent i = new Intent(context, FbConversionBroadcastReceiver.class);
        return PendingIntent.getBroadcast(context, 9, i, 0);
    }

    public void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null)
            alarmManager.cancel(createPendingIntent(context));
    }

    // The parameters are collected but not sent anywhere
    public void logEvent(String item, String type, int quantity, boolean paymentInfoAvailable,
                         String currency, double price) {
        Bundle params = new Bundle();
        params.putString("fb_content_id", item); //id of offer
        params.putString("fb_content_type", type); //type of offer
        params.putInt("fb_num_items", quantity); //quantity
        params.putInt("fb_payment_info_available", paymentInfoAvailable ? 1 : 0);
        params.putString("fb_currency", currency);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Written as true by InstallReferrerReceiver; it defaults to false until then.
            boolean hasReferrer = prefs.getBoolean("hasReferrer", false);
            String currentCurrency = "EUR";
            double currentCost = 1.0;

            Locale curLocale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N onward the first locale in the system list is used; older
                // versions read the single configuration locale. Resources.getSystem gives the
                // system's configuration, not the app's.
                curLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
            } else {
                curLocale = Resources.getSystem().getConfiguration().locale;
            }

            String country = curLocale.getCountry();
            // The first matching country wins. For example "JP" gives JPY and 229.0, and "GB"
            // gives GBP and 1.66.
            if (country.equals("US")) {
                currentCurrency = "USD";
                currentCost = 1.99;
            } else if (country.equals("GB")) {
                currentCurrency = "GBP";
                currentCost = 1.66;
            } else if (country.equals("RU")) {
                currentCurrency = "RUB";
                currentCost = 100.0;
            } else if (country.equals("AU")) {
                currentCurrency = "AUD";
                currentCost = 1.7;
            } else if (country.equals("AR")) {
                currentCurrency = "ARS";
                currentCost = 1.9;
            } else if (country.equals("CA")) {
                currentCurrency = "CAD";
                currentCost = 2.89;
            } else if (country.equals("BR")) {
                currentCurrency = "BRL";
                currentCost = 5.2;
            } else if (country.equals("FI")) {
                currentCurrency = "EUR";
                currentCost = 1.6;
            } else if (country.equals("FR")) {
                currentCurrency = "EUR";
                currentCost = 1.66;
            } else if (country.equals("DE")) {
                currentCurrency = "EUR";
                currentCost = 1.6;
            } else if (country.equals("GR")) {
                currentCurrency = "EUR";
                currentCost = 1.5;
            } else if (country.equals("NL")) {
                currentCurrency = "EUR";
                currentCost = 1.6;
            } else if (country.equals("HK")) {
                currentCurrency = "HKD";
                currentCost = 11.68;
            } else if (country.equals("IN")) {
                currentCurrency = "INR";
                currentCost = 89.0;
            } else if (country.equals("ID")) {
                currentCurrency = "IDR";
                currentCost = 17900.0;
            } else if (country.equals("IE")) {
                currentCurrency = "EUR";
                currentCost = 1.6;
            } else if (country.equals("IT")) {
                currentCurrency = "EUR";
                currentCost = 1.63;
            } else if (country.equals("JP")) {
                currentCurrency = "JPY";
                currentCost = 229.0;
            } else if (country.equals("KR")) {
                currentCurrency = "KRW";
                currentCost = 1900.0;
            } else if (country.equals("MX")) {
                currentCurrency = "MXN";
                currentCost = 25.0;
            } else if (country.equals("NL")) {
                currentCurrency = "EUR";
                currentCost = 1.6;
            } else if (country.equals("NO")) {
                currentCurrency = "NOK";
                currentCost = 13.0;
            } else if (country.equals("PL")) {
                currentCurrency = "PLN";
                currentCost = 4.9;
            } else if (country.equals("PT")) {
                currentCurrency = "EUR";
                currentCost = 1.6;
            } else if (country.equals("RO")) {
                currentCurrency = "RON";
                currentCost = 5.35;
            } else if (country.equals("SA")) {
                currentCurrency = "SAR";
                currentCost = 6.0;
            } else if (country.equals("SG")) {
                currentCurrency = "SGD";
                currentCost = 1.91;
            } else if (country.equals("ZA")) {
                currentCurrency = "ZAR";
                currentCost = 1.9;
            } else if (country.equals("ES")) {
                currentCurrency = "EUR";
                currentCost = 1.5;
            } else if (country.equals("SE")) {
                currentCurrency = "SEK";
                currentCost = 15.0;
            } else if (country.equals("CH")) {
                currentCurrency = "CHF";
                currentCost = 1.89;
            } else if (country.equals("TH")) {
                currentCurrency = "THB";
                currentCost = 53.3;
            } else if (country.equals("TR")) {
                currentCurrency = "TRY";
                currentCost = 5.25;
            } else if (country.equals("AE")) {
                currentCurrency = "AED";
                currentCost = 5.6;
            } else if (country.equals("VE")) {
                currentCurrency = "VES";
                currentCost = 1.9;
            } else if (country.equals("VN")) {
                currentCurrency = "VND";
                currentCost = 34000.0;
            } else if (country.equals("CO")) {
                currentCurrency = "COP";
                currentCost = 4000.0;
            } else if (country.equals("AT")) {
                currentCurrency = "EUR";
                currentCost = 1.6;
            } else {
                // An unmatched country switches the currency to USD but leaves the cost at its
                // starting value of 1.0.
                currentCurrency = "USD";
            }


            if (hasReferrer) {
                // The price passed is 70% of the cost, for example US: 1.99 - 0.3 × 1.99 = 1.393.
                logEvent("content_id", "type", 1, true, currentCurrency,
                        currentCost - 0.3 * currentCost);
            }

            // Runs whether or not an event was logged, so the first broadcast that gets this far
            // cancels any later alarm.
            cancelAlarm(context);
        } catch (Exception ex) {

        }
    }

}
