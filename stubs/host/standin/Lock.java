// Stand-in for one of the maker's Bluetooth door locks (a device, not rebuilt): it advertises under
// its name through Robolectric's Bluetooth shadows, takes the GATT connection, and answers each
// command the app writes with the notification a lock sends, from its own state (activation,
// setup password, keys, log, keypad codes, cards, share slots, net key, clock, battery). Proofs and
// ciphers are checked with the app's own triv and AES classes, so both ends agree.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.zenviria.phonekey.AES;
import com.zenviria.phonekey.BluetoothUtility;
import com.zenviria.phonekey.Userstar;
import com.zenviria.phonekey.triv;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Lock {
    static final String ZERO20 = "00000000000000000000";
    private static final int PAGE = 5;

    public static class Key {
        public String imei, type = "", keyA, pwd, keyB, name = "";
        public long start, end;   // seconds since 2000-01-01 UTC; end -1 = none
        public int uses = -1;     // -1 = unlimited
    }

    public static class Entry {   // a history record
        public final String action, keyType, time8, name;

        public Entry(String action, String keyType, String time8, String name) {
            this.action = action;
            this.keyType = keyType;
            this.time8 = time8;
            this.name = name;
        }
    }

    public static class Slot {    // a share slot
        public boolean open;
        public String name = "FFFFFFFFFFFFFFFFFFFFFFFF", keyA, data;
    }

    public final String name, address, uid, ac;
    public BluetoothDevice device;
    public boolean activated, unlocked, netOn;
    public String master = "", battery = "00", firmware = "23", brake = "00", cardAtReader = "FFFFFFFFFFFFFFFF";
    public String netKeyA, netKeyB;
    public int autoLockSec = 10, cardCounter;
    public long clockOffset;
    public final Map<String, Key> keys = new LinkedHashMap<>();
    public final List<Entry> log = new ArrayList<>();
    public final Map<String, String[]> codes = new LinkedHashMap<>();   // slot -> code, name
    public final Map<String, String> cards = new LinkedHashMap<>();     // index -> name
    public final Map<String, Slot> slots = new LinkedHashMap<>();

    private final Userstar us = new Userstar();
    private final AES aes = new AES();
    private final triv tr = new triv();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChar;
    private boolean notifying, connected;
    // one conversation
    private String t1 = "", pendingWrite, setImei, renameId, pwKey, enrolName, listKind, current, newKeyB, guestImei;
    private boolean proved, pwChange, activationPassed;
    private int wrongAct, wrongPw, wrongSet, cursor, end, memCounter, nextIndex;
    private Key pending, openKey;
    private Slot share;
    private String shareRa, shareWindow;

    public Lock(String name, String address, String uid, String ac) {
        this.name = name;
        this.address = address;
        this.uid = uid;
        this.ac = ac;
        for (int i = 1; i <= 3; i++) slots.put(String.format("A0000%d", i), new Slot());
    }

    /** Puts the lock in range: the app's next scan finds it. */
    public Lock inRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        return this;
    }

    /** The link breaks, as when the phone walks out of range. */
    public void linkLost() {
        if (gatt != null) shadowOf(gatt).notifyDisconnection(address);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Holds a card to the reader while it waits to enrol one (067501). */
    public void presentCard(String cardId) {
        if (enrolName == null) return;
        cards.put(String.format("%06X", ++nextIndex), enrolName);
        enrolName = null;
        send("067601");
    }

    /** Stores a key in a new slot and gives the slot's address (mem). */
    public String addKey(Key key) {
        String mem = String.format("%06X", ++memCounter);
        keys.put(mem, key);
        return mem;
    }

    /** Seconds since 2000-01-01 00:00:00 UTC on the lock's clock. */
    public long now() {
        return System.currentTimeMillis() / 1000 - 946684800L + clockOffset;
    }

    private void attach(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt sg = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(BluetoothUtility.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothUtility.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyChar = new BluetoothGattCharacteristic(BluetoothUtility.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(BluetoothUtility.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyChar);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(notifyChar);
        app = sg.getGattCallback();
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                connected = newState == BluetoothProfile.STATE_CONNECTED;
                if (!connected) endConversation();
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final String cmd = us.getHexString(c.getValue());
                app.onCharacteristicWrite(g, c, status);
                handler.post(() -> {
                    String reply = answer(cmd);
                    if (reply != null) send(reply);
                });
            }
        });
        handler.post(() -> sg.notifyConnection(address));
    }

    private void endConversation() {
        notifying = proved = activationPassed = false;
        pwKey = enrolName = null;
    }

    private void send(String hex) {
        if (!notifying || !connected) return;
        byte[] data = aes.parseHexStr2Ascii(hex).getBytes(StandardCharsets.ISO_8859_1);
        handler.post(() -> {
            notifyChar.setValue(data);
            app.onCharacteristicChanged(gatt, notifyChar);
        });
    }

    private String challenge() {
        t1 = us.random_value(2, 20);
        return t1;
    }

    // the setup-password proof of a 0601/0602 login (or of the old password in 0503)
    private boolean proof(String tmp) {
        if (master.length() != 16) return false;
        String expected = tr.get_triv(t1, master.substring(0, 12), master.substring(12, 16) + t1.substring(0, 4), ZERO20);
        return proved = tmp.length() > 0 && expected.startsWith(tmp);
    }

    private static String hex2(int n) {
        return String.format("%02X", n);
    }

    private String name24(String text) {
        String h = us.StringToHex(text);
        return (h + "202020202020202020202020").substring(0, 24);
    }

    String answer(String cmd) {
        cmd = cmd.toUpperCase();
        String c4 = cmd.substring(0, 4);
        switch (c4) {
            case "0100":
                return "0100" + (activated ? "01" : "00");
            case "0501":
                return "0502" + challenge();
            case "0507": {
                pwChange = cmd.substring(4, 20).equals("0000000000000000");
                if (pwChange || cmd.substring(4, 20).equals(uid)) return "0508";
                return "0504" + wrongActivation();
            }
            case "0503": {
                String rest = cmd.substring(4);
                boolean ok;
                if (pwChange) {
                    ok = proof(rest.substring(0, 20));
                    if (!ok) return "05042" + Math.min(++wrongPw, 3);
                    wrongPw = 0;
                } else {
                    String ac3 = rest.substring(0, 20), counter = rest.substring(20, 28), kind = rest.substring(28, 30);
                    if (kind.equals("01")) {   // NFC: the card's answer to this challenge
                        ok = ac3.equals(tr.get_triv(ac, t1.substring(0, 12), counter, ZERO20)) && Integer.parseInt(counter, 16) > cardCounter;
                        if (ok) cardCounter = Integer.parseInt(counter, 16);
                    } else {
                        ok = ac3.equals(ac);
                    }
                    if (!ok) return "0504" + wrongActivation();
                    wrongAct = 0;
                }
                activationPassed = true;
                return "050400";
            }
            case "0505": {
                if (!activationPassed) return "050411";
                String enc = cmd.substring(4, 36), ran = cmd.substring(36, 38);
                String lockid = aes.parseAscii2HexStr(name.substring(3, 11));
                String kt = tr.get_triv(t1, lockid.substring(0, 12), lockid.substring(12, 16) + ran + ran, ZERO20);
                try {
                    String plain = aes.parseAscii2HexStr(AES.Decrypt2(enc, aes.parseHexStr2Ascii(kt + kt.substring(0, 12))));
                    String pin = plain.substring(0, 16);
                    if (!pin.equals(plain.substring(16)) || !us.isnum(pin)) return "050411";
                    master = pin;
                    activated = true;
                    activationPassed = false;
                    return "0506";
                } catch (Exception e) {
                    return "050411";
                }
            }
            case "0601":
                proved = false;
                return "0602" + challenge();
            case "0101": {
                if (!activated) return "010230";
                if (!proof(cmd.substring(4, 20))) {
                    wrongSet++;
                    return "0102" + (wrongSet == 1 ? "01" : wrongSet == 2 ? "02" : "03");
                }
                wrongSet = 0;
                setImei = cmd.substring(20, 36);
                return "010210";
            }
            case "0103":
                if (setImei == null) return null;
                pending = new Key();
                pending.imei = setImei;
                pending.keyA = cmd.substring(4, 24);
                pending.pwd = cmd.substring(24, 32);
                return "0104";
            case "0105": {
                if (pending == null) return null;
                pending.start = Long.parseLong(cmd.substring(4, 12), 16);
                String e = cmd.substring(12, 20), u = cmd.substring(20, 26);
                pending.end = e.equals("FFFFFFFF") ? -1 : Long.parseLong(e, 16);
                pending.uses = u.equals("FFFFFF") ? -1 : Integer.parseInt(u, 16);
                pending.keyB = us.random_value(2, 20);
                return "0106" + pending.keyB;
            }
            case "0107": {
                if (pending == null || !cmd.equals("010701")) return null;
                setImei = null;
                return "010831" + addKey(pending);
            }
            case "0109":
                if (pending == null) return null;
                pending.name = cmd.substring(4, 28);
                pending = null;
                return "010A01";
            case "0613": {
                if (!proof(cmd.substring(4, 24))) return "061400";
                clockOffset = Long.parseLong(cmd.substring(24, 32), 16) - (now() - clockOffset);
                return "061401";
            }
            case "0201":
                return open(cmd);
            case "0203":
            case "0207":
            case "0208":
                return openAnswer(cmd);
            case "0205":
                if (cmd.equals("020501")) return commitOpen();
                newKeyB = null;
                return null;
            case "0301":
                return "0302" + cardAtReader;
            case "0321":
                return "0322" + brake;
            case "0331":
                return "0332" + (netOn ? "01" : "00");
            case "0399":
                return "0399" + "12" + battery + "22" + (unlocked ? "00" : "01") + "52" + firmware;
            case "0621":
                if (!proof(cmd.substring(4, 24))) return "062200";
                page(Integer.parseInt(cmd.substring(24, 26), 16), log.size());
                return "062201";
            case "0623":
                if (cursor >= end) return "0628";
                Entry entry = log.get(log.size() - 1 - cursor);   // newest first
                return "0624" + entry.action + entry.keyType + entry.time8;
            case "0625":
                if (cursor >= end) return "0628";
                return "0626" + log.get(log.size() - 1 - cursor++).name;
            case "0631":
                if (!proof(cmd.substring(4, 24))) return "063200";
                page(Integer.parseInt(cmd.substring(26, 28), 16), keys.size());
                return "063201";
            case "0633": {
                if (cursor >= end) return "0636";
                String mem = new ArrayList<>(keys.keySet()).get(cursor++);
                return "0634" + mem + keys.get(mem).name;
            }
            case "0641": {
                if (!proof(cmd.substring(4, 24))) return "064200";
                return keys.remove(cmd.substring(24, 30)) == null ? "064202" : "064201";
            }
            case "0651": {
                if (!proof(cmd.substring(4, 24))) return "065200";
                renameId = cmd.substring(24, 30);
                return keys.containsKey(renameId) ? "065201" : "065202";
            }
            case "0653":
                if (!proved || !keys.containsKey(renameId)) return null;
                keys.get(renameId).name = cmd.substring(4, 28);
                return "0654";
            case "065A": {
                Slot slot = slots.get(cmd.substring(4, 10));
                if (slot != null) slot.name = cmd.substring(10, 34);
                return "065B";
            }
            case "0671":
                if (!proof(cmd.substring(4, 24))) return "067200";
                pwKey = aes.parseHexStr2Ascii(master + t1.substring(0, 16));
                return "067201";
            case "0673":
                return codeCommand(cmd);
            case "0675":
                return cardCommand(cmd);
            case "0677":
                return listRecord(cmd.substring(4, 6), Integer.parseInt(cmd.substring(6, 8), 16));
            case "0679": {
                if (pwKey == null || current == null) return null;
                String[] code = codes.get(current);
                try {
                    return "067A01" + AES.Encrypt2(aes.parseHexStr2Ascii(code[0] + code[1] + "FF"), pwKey);
                } catch (Exception e) {
                    return null;
                }
            }
            case "067B":
                pwKey = enrolName = null;
                return null;
            case "067C":
                enrolName = null;
                return "067C" + (pwKey == null ? "00" : "01");
            case "0711":
                if (!proof(cmd.substring(4, 24))) return "071200";
                page(0, slots.size());
                return "071210";
            case "0713": {
                if (cursor >= end) return "0716";
                String ra = new ArrayList<>(slots.keySet()).get(cursor++);
                Slot slot = slots.get(ra);
                return "0714" + (slot.open ? "01" : "00") + ra + slot.name;
            }
            case "0717": {
                Slot slot = slots.get(cmd.substring(4, 10));
                if (slot == null || !proved) return "071802";
                if (cmd.substring(10, 12).equals("01")) {
                    slot.open = true;
                    slot.keyA = cmd.substring(12, 32);
                    slot.data = us.random_value(2, 20);
                    return "071801" + slot.data;
                }
                slot.open = false;
                keys.remove(cmd.substring(4, 10));
                return "071802";
            }
            case "0721":
                guestImei = cmd.substring(6, 22);
                shareRa = cmd.substring(22, 28);
                share = slots.get(shareRa);
                return "0722" + (share != null && share.open ? "01" : "00");
            case "0723":
                shareWindow = cmd.substring(4, 26);
                return "072401";
            case "0725": {
                if (share == null || !share.open || shareWindow == null) return "072602";
                if (!cmd.substring(4, 24).equals(share.data)) return "072600";
                Key key = new Key();
                key.imei = guestImei;
                key.type = "03";
                key.keyA = share.keyA;
                key.pwd = "00000000";
                key.keyB = us.random_value(2, 20);
                key.start = Long.parseLong(shareWindow.substring(0, 8), 16);
                key.end = shareWindow.substring(8, 16).equalsIgnoreCase("FFFFFFFF") ? -1 : Long.parseLong(shareWindow.substring(8, 16), 16);
                key.uses = shareWindow.substring(16, 22).equalsIgnoreCase("FFFFFF") ? -1 : Integer.parseInt(shareWindow.substring(16, 22), 16);
                key.name = share.name;
                keys.put(shareRa, key);
                return "072601" + key.keyB;
            }
            case "0811":
                return proof(cmd.substring(4, 24)) ? "08121001" : "081200";
            case "0813":
                if (!proved) return "081400";
                if (cmd.substring(4, 6).equals("01")) {
                    netOn = true;
                    netKeyA = cmd.substring(6, 26);
                    netKeyB = us.random_value(2, 20);
                    return "081401" + netKeyB;
                }
                netOn = false;
                return "081402";
            default:
                return null;
        }
    }

    private String wrongActivation() {
        return "1" + Math.min(++wrongAct, 3);
    }

    private void page(int page, int size) {
        cursor = Math.min((Math.max(page, 1) - 1) * PAGE, size);
        end = page == 0 ? size : Math.min(cursor + PAGE, size);
    }

    private String open(String cmd) {
        String type = cmd.substring(4, 6);
        openKey = null;
        if (type.equals("04")) {
            if (!netOn) return "020250";
            return "020203" + challenge();
        }
        String imei = cmd.substring(6, 22), mem = cmd.substring(22, 28);
        Key key = keys.get(mem);
        if (key == null || !key.imei.equals(imei)) return "020200";
        long now = now();
        if (now < key.start || (key.end >= 0 && now > key.end)) return "020201" + String.format("%08X", now);
        if (key.uses == 0) return "020202";
        key.type = type;
        openKey = key;
        return "020203" + challenge();
    }

    private String openAnswer(String cmd) {
        String keyA = openKey != null ? openKey.keyA : netKeyA, keyB = openKey != null ? openKey.keyB : netKeyB;
        String pwd = openKey != null ? openKey.pwd : "00000000";
        if (keyA == null || cmd.length() < 26) return null;
        String expected = tr.get_triv(keyA, keyB.substring(0, 12), keyB.substring(12, 20), t1.substring(0, 12) + pwd);
        if (!cmd.substring(4, 24).equals(expected)) return "020400" + keyB;
        pendingWrite = cmd.substring(2, 4) + cmd.substring(24, 26);   // operation + seconds to lock again
        newKeyB = us.random_value(2, 20);
        return "020401" + newKeyB + hex2(autoLockSec);
    }

    private String commitOpen() {
        if (newKeyB == null || pendingWrite == null) return null;
        String op = pendingWrite.substring(0, 2);
        int relock = Integer.parseInt(pendingWrite.substring(2, 4), 16);
        if (openKey != null) {
            openKey.keyB = newKeyB;
            if (openKey.uses > 0) openKey.uses--;
        } else {
            netKeyB = newKeyB;
        }
        newKeyB = pendingWrite = null;
        unlocked = op.equals("03");
        if (unlocked && relock > 0) handler.postDelayed(() -> unlocked = false, relock * 1000L);
        log.add(new Entry(op, openKey != null ? openKey.type : "04", String.format("%08X", now()),
                openKey != null ? openKey.name : name24("Net key")));
        return "0206" + op;
    }

    private String codeCommand(String cmd) {
        String sub = cmd.substring(4, 6);
        if (sub.equals("05")) return "067405" + String.format("%02d", codes.size() + 1);
        if (pwKey == null) return "067400";
        switch (sub) {
            case "01": {
                String plain;
                try {
                    plain = aes.parseAscii2HexStr(AES.Decrypt2(cmd.substring(6, 38), pwKey));
                } catch (Exception e) {
                    return "067400";
                }
                String code = plain.substring(0, 6);
                if (!us.isnum(code)) return "067400";
                if (codes.size() >= 20) return "067402";
                for (String[] c : codes.values()) if (c[0].equals(code)) return "067403";
                codes.put(String.format("%06X", ++nextIndex), new String[]{code, plain.substring(6, 30)});
                return "067401";
            }
            case "02":
                return codes.remove(cmd.substring(6, 12)) == null ? "067400" : "067401";
            case "03":
                codes.clear();
                return "067401";
            case "04": {
                String[] code = codes.get(cmd.substring(6, 12));
                if (code == null) return "067400";
                code[1] = cmd.substring(12, 36);
                return "067401";
            }
            default:
                return "067400";
        }
    }

    private String cardCommand(String cmd) {
        String sub = cmd.substring(4, 6);
        if (sub.equals("05")) return "067605" + String.format("%02d", cards.size() + 1);
        if (pwKey == null) return "067600";
        switch (sub) {
            case "01":
                if (enrolName != null) return "067603";
                if (cards.size() >= 20) return "067602";
                enrolName = cmd.substring(6, 30);
                return null;   // the answer comes when a card is held to the lock
            case "02":
                return cards.remove(cmd.substring(6, 12)) == null ? "067600" : "067601";
            case "03":
                cards.clear();
                return "067601";
            case "04":
                if (!cards.containsKey(cmd.substring(6, 12))) return "067600";
                cards.put(cmd.substring(6, 12), cmd.substring(12, 36));
                return "067601";
            default:
                return "067604";
        }
    }

    // the next record of a code (01) or card (02) page; 067F with the page count after the last
    private String listRecord(String kind, int page) {
        if (pwKey == null) return null;
        List<String> ids = new ArrayList<>(kind.equals("01") ? codes.keySet() : cards.keySet());
        if (!(kind + page).equals(listKind)) {
            listKind = kind + page;
            page(page, ids.size());
        }
        if (cursor >= end) {
            listKind = null;
            return "067F" + String.format("%02d", Math.max(1, (ids.size() + PAGE - 1) / PAGE));
        }
        current = ids.get(cursor++);
        return "0678" + current + (kind.equals("01") ? codes.get(current)[1] : cards.get(current));
    }
}
