/*
 * Tests library rules that need no round trip beyond registration: logging to logcat and to a
 * file, update observers, device and string helpers, preference defaults, how pushList handles a
 * list, and how requesters judge responses. The last two tests build TasResponse objects by hand
 * with response(), so the status and header length under test are set directly rather than coming
 * from the server. Each test starts from the state AppTestBase resets.
 */
package com.telvetia.pc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.btb.meap.mas.tas.bean.TasBean;
import com.btb.meap.mas.tas.bean.platform.PlatformHeader;
import com.btb.meap.mas.tas.bean.platform.PlatformHeaderFactory;
import com.btb.meap.mas.tas.client.message.TasResponse;
import com.telvetia.pc.core.manager.PushManager;
import com.telvetia.pc.core.net.TpcTasClient;
import com.telvetia.pc.core.preferences.CorePreferences;
import com.telvetia.pc.core.protocol.pfap.M00000000Requester;
import com.telvetia.pc.core.protocol.ppse.M00000001Requester;
import com.telvetia.pc.core.protocol.ppse.M00000005Requester;
import com.telvetia.pc.core.service.update.ExcutePushDataListener;
import com.telvetia.pc.core.service.update.PushDataListener;
import com.telvetia.pc.core.ui.updater.ExcuteUpdater;
import com.telvetia.pc.core.ui.updater.ObserverForUpdate;
import com.telvetia.pc.core.utils.LogUtil;
import com.telvetia.pc.core.utils.NetworkStateUtil;
import com.telvetia.pc.core.utils.PhoneStateUtil;
import com.telvetia.pc.core.utils.StorageUtil;
import com.telvetia.pc.core.utils.StringUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

public class LocalRulesTest extends AppTestBase {

    /**
     * Reads log.txt from the library's log directory as UTF-8. It returns "" when no file exists,
     * so a contains check fails as an assertion instead of throwing.
     */
    private String logFile() throws Exception {
        File file = new File(StorageUtil.getLogDirectory(app), "log.txt");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void registerLogsToLogcatAndPartialFileLogKeepsOnlyTaggedLines() throws Exception {
        // With isPartialFileLog, the file gets the TpcTasClient send line but not its init line.
        // isDDMSLog also sends the TpcRegistar tag to logcat.
        registered("device-1", "isDDMSLog", true, "isPartialFileLog", true);
        assertFalse(ShadowLog.getLogsForTag("TpcRegistar").isEmpty());
        String log = logFile();
        assertTrue(log.contains("[TpcTasClient] SEND_REQUEST : APPLICATION_ID = PPSE, MESSAGE_ID = M00000001"));
        assertFalse(log.contains("TpcTasClient init success"));
    }

    @Test
    public void fileLogWritesEveryLineAndPartialModeStartsTheFileAnew() throws Exception {
        // register() logs its first line before it reads the options: the second call writes it.
        register("device-1", "isFileLog", true);
        // This second call runs with isFileLog already on, so its "register() Call" line reaches
        // the file.
        register("device-1", "isFileLog", true);
        assertTrue(logFile().contains(" : [TpcRegistar] register() Call\r\n"));
        // File logging without isDDMSLog leaves logcat empty for the TpcRegistar tag.
        assertTrue(ShadowLog.getLogsForTag("TpcRegistar").isEmpty());

        // Switching to partial saving starts the file anew, so earlier lines are gone. Of the two
        // lines logged after the switch, only the PARTIAL_SAVE_LOG_TAG one is written, and a line
        // reporting the deletion follows it; lines end with "\r\n".
        TpcTasClient.getInstance(app).setDebugModePartialSave(true);
        LogUtil.d(app, "TAG_A", "dropped");
        LogUtil.d(app, "PARTIAL_SAVE_LOG_TAG", "kept");
        String log = logFile();
        assertFalse(log.contains("register() Call"));
        assertFalse(log.contains("dropped"));
        assertTrue(log.contains(" : kept\r\n => previous logFile deleted. : isDeleteSuccess = true"));
    }

    @Test
    public void updateObserversHearEachRunUntilRemoved() {
        final List<String> heard = new ArrayList<String>();
        // Records each update as "type/code/message", e.g. (1, 2, "first") becomes "1/2/first".
        ObserverForUpdate observer = (type, code, message) -> heard.add(type + "/" + code + "/" + message);
        ExcuteUpdater updater = ExcuteUpdater.getInstance();
        updater.addObserver(observer);
        updater.updateRun(1, 2, "first");
        // After removal the second run is not heard, so heard holds exactly one entry.
        updater.removeObserver(observer);
        updater.updateRun(3, 4, "second");
        assertEquals(Arrays.asList("1/2/first"), heard);
    }

    @Test
    public void helpersReadTheDevice() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Before any setter, getIMEI gives "" and the operator name is the one the shadow reports.
        assertEquals("", PhoneStateUtil.getIMEI(app));
        assertEquals("abcdefg", PhoneStateUtil.getSimOperatorName(app));
        shadowOf(telephony).setDeviceId("356938035643809");
        shadowOf(telephony).setLine1Number("+821012345678");
        assertEquals("356938035643809", PhoneStateUtil.getIMEI(app));
        // The stored number "+821012345678" comes back as "01012345678"; "00001234" comes back as
        // "".
        assertEquals("01012345678", PhoneStateUtil.getMyDigitPhoneNumber(app));
        shadowOf(telephony).setLine1Number("00001234");
        assertEquals("", PhoneStateUtil.getMyDigitPhoneNumber(app));

        // Without mounted external storage, logs go to the app's files directory. Once storage is
        // mounted, they go to Android/data/<package>/log under it.
        assertEquals(app.getFilesDir(), StorageUtil.getLogDirectory(app));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/log"),
                StorageUtil.getLogDirectory(app));

        // The test starts with a connected active network; setting it to null makes isOnline false
        // through its null check.
        assertTrue(NetworkStateUtil.isOnline(app));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetworkStateUtil.isOnline(app));
    }

    @Test
    public void stringUtilRules() {
        // setPostfixLen pads with the given string up to the length or cuts down to it: "abc" at 5
        // becomes "abc  ", "abcdef" at 3 becomes "abc", and null stays null.
        assertEquals("abc  ", StringUtil.setPostfixLen("abc", 5, " "));
        assertEquals("abc", StringUtil.setPostfixLen("abcdef", 3, " "));
        assertNull(StringUtil.setPostfixLen(null, 3, " "));
        // isBlank treats whitespace, "&nbsp;" and the literal "null" as blank, but not text with a
        // letter among spaces.
        assertTrue(StringUtil.isBlank(" &nbsp;\r\n"));
        assertTrue(StringUtil.isBlank("null"));
        assertFalse(StringUtil.isBlank(" a "));
        assertEquals(12, StringUtil.getInt("12"));
        assertEquals(0, StringUtil.getInt("null"));
        // getInt returns 0 for "null" and for 2147483648, which is one past Integer.MAX_VALUE,
        // instead of throwing.
        assertEquals(0, StringUtil.getInt("2147483648"));
        // addDash turns "021 234-5678" into "021-234-5678" and "+82 10-1234" into "+82101234";
        // only separators give "".
        assertEquals("021-234-5678", StringUtil.addDash("021 234-5678"));
        assertEquals("+82101234", StringUtil.addDash("+82 10-1234"));
        assertEquals("", StringUtil.addDash(" - "));
    }

    @Test
    public void preferencesDefaults() {
        CorePreferences preferences = CorePreferences.getInstance(app);
        // The defaults are protocol file tpc-protocol.xml, TLS file mas.bks, push key "", port 0,
        // and the TLS, GCM and disconnect flags off.
        assertEquals("tpc-protocol.xml", preferences.loadProtocolFileName());
        assertEquals("mas.bks", preferences.loadTLSFileName());
        assertEquals("", preferences.loadPushKey());
        assertEquals(0, preferences.loadPort());
        assertFalse(preferences.isTLS() || preferences.isGCM() || preferences.isUnconditionalDisconnect());
        // A blank or null file name is not kept, so the loads fall back to the defaults.
        preferences.saveProtocolFileName(" ");
        preferences.saveTLSFileName(null);
        assertEquals("tpc-protocol.xml", preferences.loadProtocolFileName());
        assertEquals("mas.bks", preferences.loadTLSFileName());
    }

    /**
     * One push item with its uuid, a summaryCnt of 0, and data made from the uuid, e.g. "data of
     * u1".
     */
    private static TasBean item(String uuid) {
        TasBean item = new TasBean();
        item.setValue("deviceMessageUuid", uuid);
        item.setValue("summaryCnt", 0);
        item.setValue("data", "data of " + uuid);
        return item;
    }

    /**
     * The platform header always has status 0 and the given HEADER_LENGTH. The body status goes in
     * a separate header bean as a short, which lets one test vary the two apart.
     */
    private static TasResponse response(int status, Integer headerLength, TasBean body) {
        PlatformHeader platformHeader = PlatformHeaderFactory.getPlatformHeader("PHV102");
        platformHeader.setValue("STATUS_CODE", (short) 0);
        platformHeader.setValue("HEADER_LENGTH", headerLength);
        TasBean header = new TasBean();
        header.setValue("status", (short) status);
        return new TasResponse(platformHeader, header, body);
    }

    @Test
    public void pushListMarksOnlyTheLastItemAndDropsItemsWhoseAckIsPending() {
        final List<String> heard = new ArrayList<String>();
        PushDataListener listener = intent -> heard.add(intent.getStringExtra("deviceMessageUuid") + " "
                + intent.getStringExtra("lastSummaryYn"));
        ExcutePushDataListener.getInstance().addListener(listener);
        try {
            // u2 already has an entry in mPushAlarmMap, so pushList skips it. u1 and u3 are
            // delivered, only the last with lastSummaryYn "Y", and both gain entries.
            PushManager.mPushAlarmMap.put("u2", 7);
            TasBean body = new TasBean();
            body.setValue("pushItemList", Arrays.asList(item("u1"), item("u2"), item("u3")));
            PushManager.getInstance(app).pushList(response(0, 2, body));
            assertEquals(Arrays.asList("u1 N", "u3 Y"), heard);
            assertTrue(PushManager.mPushAlarmMap.keySet().containsAll(Arrays.asList("u1", "u3")));

            // Items of one list come within the same millisecond: each keeps its own alarm.
            List<TasBean> burst = new ArrayList<TasBean>();
            // Ten items in one call. Twelve scheduled alarms in total means u1, u3 and each v item
            // got their own, none replacing another.
            for (int i = 0; i < 10; i++) burst.add(item("v" + i));
            body.setValue("pushItemList", burst);
            PushManager.getInstance(app).pushList(response(0, 2, body));
            assertEquals(12, shadowOf(alarmManager()).getScheduledAlarms().size());
        } finally {
            ExcutePushDataListener.getInstance().removeListener(listener);
        }
    }

    @Test
    public void requesterResultsStayFailedAndAnUnreadableResponseFailsButIsStillHandedOn() {
        final List<Integer> handled = new ArrayList<Integer>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handled.add(msg.what);
            }
        };
        // The handler collects message codes. auth fails with status 1001 and stays failed even
        // after a later response with status 0.
        M00000001Requester auth = new M00000001Requester(app, handler);
        auth.onReceive(response(1001, 2, new TasBean()));
        assertFalse(auth.isSuccess());
        assertEquals(1001, auth.getStatus());
        auth.onReceive(response(0, 2, new TasBean()));
        assertFalse(auth.isSuccess());

        TasBean body = new TasBean();
        body.setValue("pushKey", "key-1");
        M00000005Requester pushKey = new M00000005Requester(app, handler);
        // With no HEADER_LENGTH the response cannot be read: the requester fails and stores no
        // push key, but its message is still sent.
        pushKey.onReceive(response(0, null, body));
        assertFalse(pushKey.isSuccess());
        assertEquals("", CorePreferences.getInstance(app).loadPushKey());
        M00000000Requester keepAlive = new M00000000Requester(app, handler);
        // The keep-alive requester fails its header check when HEADER_LENGTH is 0.
        keepAlive.onReceive(response(0, 0, new TasBean()));
        assertFalse(keepAlive.isHeaderSuccess());
        // Requesters post to the main looper, so idle is needed to deliver them. The order is two
        // 2001s from auth, 2005 from the push-key requester, then 1000 from the keep-alive
        // requester.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(2001, 2001, 2005, 1000), handled);
    }
}
