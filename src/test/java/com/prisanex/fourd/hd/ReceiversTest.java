/*
 * Exercises the install-referrer receiver, the conversion receiver and two bundled library pieces
 * under Robolectric. The referrer test runs a fixed sequence: referrer broadcast, OpenActivity
 * start, the alarm standing in as delivered, then a second start, and checks that exactly one
 * alarm ever exists. The currency test changes device qualifiers between direct onReceive calls
 * and reads what a Recorder captured. The last two tests parse a Java version string through
 * reflection and send a call through a binder stub and proxy pair that carries an interface token.
 */
package com.prisanex.fourd.hd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** J21 referrer and conversion, J22 bundled library pieces. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    Context ctx;
    SharedPreferences prefs;

    @Before public void setUp() {
        TestHost.start();
        ctx = MyApp.getAppContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /** Records what the receiver would log. */
    static class Recorder extends FbConversionBroadcastReceiver {
        /**
         * price starts at -1 so a test can tell "never logged" from a logged zero, and currency
         * stays null until logEvent runs.
         */
        String currency; double price = -1;
        /**
         * Overrides the logging hook so the currency and price that onReceive chooses are captured
         * instead of sent on; the other arguments are ignored.
         */
        @Override public void logEvent(String item, String type, int quantity, boolean bol, String cur, double p) {
            currency = cur; price = p;
        }
    }

    @Test public void j21_referrerAlarmAndConversion() {
        // setPackage makes the broadcast explicit to this app, and the receiver only runs once the
        // main looper is idled.
        ctx.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(ctx.getPackageName()).putExtra("referrer", "utm_source=test"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("hasReferrer", false));

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Robolectric.buildActivity(OpenActivity.class).setup();          // Browse tab schedules the alarm
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        // With a referrer stored, setting up OpenActivity must both schedule one alarm and set
        // fbConversionPurchase.
        assertTrue(prefs.getBoolean("fbConversionPurchase", false));
        Recorder r = new Recorder();
        // The Recorder is called directly with an intent naming the real receiver class, standing
        // in for the alarm going off.
        r.onReceive(ctx, new Intent(ctx, FbConversionBroadcastReceiver.class));
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());      // cancels its alarm
        Robolectric.buildActivity(OpenActivity.class).setup();          // scheduled only once
        shadowOf(Looper.getMainLooper()).idle();
        // Still zero after a second start, so fbConversionPurchase stops the alarm from being
        // scheduled again.
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        // A non-null currency shows the conversion path reached logEvent.
        assertNotNull(r.currency);
    }

    @Test public void currencyByCountry() {
        // Each row holds qualifiers, expected currency and expected price; the en-rQA row expects
        // USD but 0.7 rather than 1.393, so the price depends on the country and not only on the
        // currency.
        String[][] cases = {{"en-rUS", "USD", "1.393"}, {"en-rGB", "GBP", "1.162"}, {"ja-rJP", "JPY", "160.3"},
                {"de-rDE", "EUR", "1.12"}, {"en-rQA", "USD", "0.7"}};
        // commit rather than apply, so the flag is written before onReceive reads it.
        prefs.edit().putBoolean("hasReferrer", true).commit();
        for (String[] c : cases) {
            // setQualifiers changes the locale the receiver sees for each row without restarting
            // the test.
            RuntimeEnvironment.setQualifiers(c[0]);
            Recorder r = new Recorder();
            r.onReceive(ctx, new Intent());
            // The qualifier string is the assertion message, so a failing row names itself.
            assertEquals(c[0], c[1], r.currency);
            assertEquals(c[0], Double.parseDouble(c[2]), r.price, 1e-9);
        }
        prefs.edit().putBoolean("hasReferrer", false).commit();
        Recorder none = new Recorder();
        none.onReceive(ctx, new Intent());
        assertNull(none.currency);                                        // no referrer: nothing logged
    }

    @Test public void j22_javaVersionParsed() {
        // Compares against the running JVM's Runtime.version().feature(), so the check holds on
        // any JDK 9 or later.
        assertEquals(Runtime.version().feature(), com.google.gson.u.JavaVersion.getMajorJavaVersion());
        assertTrue(com.google.gson.u.JavaVersion.isJava9OrLater());
        // an early-access build's version string
        String version = System.getProperty("java.version");
        System.setProperty("java.version", "17-ea");
        try {
            // Called through ReflectionHelpers so the parse runs again on the property just set;
            // "17-ea" must yield 17, with the suffix ignored.
            assertEquals(17, (int) ReflectionHelpers.callStaticMethod(com.google.gson.u.JavaVersion.class, "determineMajorJavaVersion"));
        } finally {
            System.setProperty("java.version", version);
        }
    }

    @Test public void j22_binderCallWithInterfaceToken() throws Exception {
        // The stub answers every call it accepts by reading one string and replying with a
        // no-exception header followed by "referrer for " plus that string.
        final com.kochava.base.android.BaseStub service = new com.kochava.base.android.BaseStub() {
            @Override protected boolean dispatchTransaction(int code, Parcel data, Parcel reply) {
                String ask = data.readString();
                // The header goes before the payload because transactAndReadException reads the
                // exception state first.
                reply.writeNoException();
                reply.writeString("referrer for " + ask);
                return true;
            }
        };
        // Client builds a request as a real caller would: interface token, then argument, then it
        // reads and recycles the reply.
        class Client extends com.kochava.base.android.BaseProxy {
            Client(IBinder b) { super(b); }
            String ask(String s) throws RemoteException {
                // The token written here must match the stub's descriptor, otherwise the stub
                // refuses the call, as the last part of the test shows.
                Parcel data = obtainAndWriteInterfaceToken();
                data.writeString(s);
                Parcel reply = transactAndReadException(data);
                String out = reply.readString();
                reply.recycle();
                return out;
            }
        }
        // Passing the stub itself as the IBinder runs the whole round trip in one process.
        assertEquals("referrer for com.prisanex.fourd.hd", new Client(service).ask("com.prisanex.fourd.hd"));
        // The stub returns itself for the descriptor that the install referrer service uses.
        assertSame(service, service.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService"));
        Parcel wrong = Parcel.obtain();
        wrong.writeInterfaceToken("some.other.Interface");
        Parcel reply = Parcel.obtain();
        // The parcel with the wrong token goes straight into the stub's transact; the return value
        // is ignored because the refusal is read from reply.
        service.transact(1, wrong, reply, 0);
        try {
            reply.readException();                                        // the service's refusal comes back in the reply
            // Reached only if reply held no exception.
            fail("token not enforced");
        } catch (SecurityException expected) {
        }
    }
}
