// Stand-in for a BLE peripheral on Robolectric's Bluetooth shadows; the base of the stand-in trainers and sensors.
// inRange() makes the device advertise (name + service UUIDs) to every running legacy LE scan and lets the app's
// BluetoothGatt connect; it serves the device's GATT services, hands each write of the app to onWrite, keeps the
// client's notification subscriptions and sends notifications from a small ride model advanced by tick().
// GATT callbacks reach the app posted on the main looper, as a real stack delivers them later, not inside the call.
// Robolectric's startLeScan drops the service UUID filter; register ScanFilter as shadow to have it honoured.
package com.belleria.host.device;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public abstract class BleStandIn {
    /** The rider, shared by every stand-in: pedalling rate (rpm) and heart rate (bpm). */
    public static double cadence = 90;
    public static int heartRate = 125;

    public enum Mode { FREE, ERG, SLOPE, RESISTANCE }

    static final int READ = BluetoothGattCharacteristic.PROPERTY_READ, WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE,
            NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY, INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;
    static final double WHEEL = 2.096, GEAR = 50 / 18.0, MASS = 85;
    private static final UUID CCC = uuid("2902");
    private static final List<BleStandIn> sInRange = new ArrayList<>();
    private static Application sApp;
    private static int sCount;

    public final BluetoothDevice device;
    /** Every write of the app, in order. */
    public final List<Write> writes = new ArrayList<>();
    /** What the app asked for: control mode, ERG watts, slope (%) and resistance (%). */
    public Mode mode = Mode.FREE;
    public int ergWatts;
    public float slope, resistance;
    /** The ride: speed (m/s), power (W), distance (m), time (s), energy (J), wheel and crank revolutions. */
    public double speed, power, distance, seconds, energy, wheelRevs, crankRevs;
    protected double wheelEventSec, crankEventSec;

    private final byte[] mRecord;
    private final List<UUID> mAdvertised = new ArrayList<>();
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private final Map<UUID, BluetoothGattCharacteristic> mChars = new HashMap<>();
    private final List<Link> mLinks = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mTimer;

    /** advertised: 16-bit ("1826") and 128-bit service UUIDs put in the scan record. */
    protected BleStandIn(String name, String... advertised) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("F0:0D:00:00:%02X:%02X", ++sCount >> 8 & 0xFF, sCount & 0xFF));
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                Link link = new Link(gatt);
                mLinks.add(link);
                if (sInRange.contains(BleStandIn.this)) shadowOf(gatt).notifyConnection(device.getAddress());
            }
        });
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(2); r.write(1); r.write(6);
        ByteBuffer short16 = le(advertised.length * 2);
        for (String s : advertised) if (s.length() == 4) short16.putShort((short) Integer.parseInt(s, 16));
        if (short16.position() > 0) { r.write(short16.position() + 1); r.write(3); r.write(short16.array(), 0, short16.position()); }
        for (String s : advertised) {
            if (s.length() == 4) continue;
            UUID u = uuid(s);
            r.write(17); r.write(7); r.write(le(16).putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits()).array(), 0, 16);
        }
        byte[] n = name.getBytes();
        r.write(n.length + 1); r.write(9); r.write(n, 0, n.length);
        mRecord = r.toByteArray();
        for (String s : advertised) mAdvertised.add(uuid(s));
    }

    /** Brings the device in range: it advertises, and GATT connections the app has asked for come up. */
    public BleStandIn inRange() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != sApp) { sInRange.clear(); sApp = app; }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        if (!sInRange.contains(this)) sInRange.add(this);
        for (Link l : new ArrayList<>(mLinks)) if (l.wanted && !l.up && !l.closed()) shadowOf(l.gatt).notifyConnection(device.getAddress());
        advertise();
        return this;
    }

    /** Takes the device out of range: connected clients see a disconnect and reconnect when it returns. */
    public void outOfRange() {
        sInRange.remove(this);
        for (Link l : new ArrayList<>(mLinks)) if (l.up) { shadowOf(l.gatt).notifyDisconnection(device.getAddress()); l.wanted = true; }
    }

    /** Sends the advertisement to every running legacy LE scan (the app's scanners use startLeScan), honouring the
     *  scans' service UUID filters when the test registers ScanFilter as shadow (plain Robolectric drops them). */
    public void advertise() {
        if (!sInRange.contains(this)) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Object shadow = Shadow.extract(adapter);
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            UUID[] filter = shadow instanceof ScanFilter ? ((ScanFilter) shadow).filters.get(cb) : null;
            if (filter == null || !Collections.disjoint(Arrays.asList(filter), mAdvertised)) cb.onLeScan(device, -60, mRecord.clone());
        }
    }

    public static void advertiseAll() {
        for (BleStandIn d : new ArrayList<>(sInRange)) d.advertise();
    }

    public boolean isConnected() {
        for (Link l : mLinks) if (l.up && !l.closed()) return true;
        return false;
    }

    /** Ticks every periodMs on the main looper until stop(). */
    public void start(final long periodMs) {
        stop();
        mTimer = new Runnable() {
            @Override
            public void run() {
                tick(periodMs / 1000.0);
                mHandler.postDelayed(this, periodMs);
            }
        };
        mHandler.postDelayed(mTimer, periodMs);
    }

    public void stop() {
        if (mTimer != null) mHandler.removeCallbacks(mTimer);
        mTimer = null;
    }

    public void tick() {
        tick(1);
    }

    /** Advances the ride by dt seconds, then sends this device's notifications (or advertises while unconnected). */
    public void tick(double dt) {
        speed = cadence > 0 ? cadence * GEAR * WHEEL / 60 : Math.max(0, speed - 0.6 * dt);
        if (cadence <= 0) power = 0;
        else if (mode == Mode.ERG) power = ergWatts;
        else if (mode == Mode.RESISTANCE) power = speed * (10 + 0.6 * resistance);
        else power = Math.max(0, speed * (MASS * 9.81 * (0.004 + (mode == Mode.SLOPE ? slope : 0) / 100) + 0.24 * speed * speed));
        seconds += dt;
        distance += speed * dt;
        energy += power * dt;
        double w = wheelRevs, c = crankRevs;
        wheelRevs += speed * dt / WHEEL;
        crankRevs += cadence * dt / 60;
        if ((long) wheelRevs > (long) w) wheelEventSec = seconds - (wheelRevs % 1) / (speed / WHEEL);
        if ((long) crankRevs > (long) c) crankEventSec = seconds - (crankRevs % 1) / (cadence / 60);
        if (isConnected()) onTick();
        else advertise();
    }

    /** Handles a write of the app to the characteristic. */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    /** Sends the notifications of one tick. */
    protected abstract void onTick();

    /** Notifies (or indicates) a value to every connected client that subscribed to the characteristic. */
    protected void notify(String characteristic, byte[] value) {
        BluetoothGattCharacteristic c = mChars.get(uuid(characteristic));
        for (Link l : new ArrayList<>(mLinks)) if (l.up && l.subscribed.contains(c.getUuid())) l.changed(c, value.clone());
    }

    protected BluetoothGattService service(String uuid) {
        BluetoothGattService s = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mServices.add(s);
        return s;
    }

    protected BluetoothGattCharacteristic add(BluetoothGattService s, String uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (NOTIFY | INDICATE)) != 0)
            c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        if (value != null) c.setValue(value);
        s.addCharacteristic(c);
        mChars.put(c.getUuid(), c);
        return c;
    }

    /** The last value the app wrote to the characteristic, or null. */
    public byte[] lastWrite(String characteristic) {
        for (int i = writes.size() - 1; i >= 0; i--) if (writes.get(i).uuid.equals(uuid(characteristic))) return writes.get(i).value;
        return null;
    }

    /** Cycling power measurement: flags (torque, wheel data), power, accumulated torque, wheel revolutions, wheel time. */
    protected byte[] cyclingPower() {
        return le(12).putShort((short) 0x14).putShort((short) Math.round(power)).putShort((short) (energy / (2 * Math.PI) * 32))
                .putInt((int) wheelRevs).putShort((short) (wheelEventSec * 2048)).array();
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    static int u16(byte[] v, int i) {
        return (v[i] & 0xFF) | (v[i + 1] & 0xFF) << 8;
    }

    static UUID uuid(String s) {
        return UUID.fromString(s.length() == 4 ? "0000" + s + "-0000-1000-8000-00805f9b34fb" : s);
    }

    /** Optional shadow (@Config(shadows = BleStandIn.ScanFilter.class)) that keeps startLeScan's service UUID filter. */
    @Implements(BluetoothAdapter.class)
    public static class ScanFilter extends ShadowBluetoothAdapter {
        final Map<BluetoothAdapter.LeScanCallback, UUID[]> filters = new HashMap<>();

        @Implementation
        protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
            filters.put(callback, serviceUuids);
            return super.startLeScan(serviceUuids, callback);
        }
    }

    public static class Write {
        public final UUID uuid;
        public final byte[] value;

        Write(UUID uuid, byte[] value) {
            this.uuid = uuid;
            this.value = value;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(uuid.toString().substring(0, 8)).append(':');
            for (byte b : value) sb.append(String.format(" %02X", b));
            return sb.toString();
        }
    }

    /** One BluetoothGatt of the app on this device: stands between the shadow and the app's callback. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Set<UUID> subscribed = new HashSet<>();
        boolean up, wanted = true;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
            for (BluetoothGattService s : mServices) {
                shadowOf(gatt).addDiscoverableService(s);
                for (BluetoothGattCharacteristic c : s.getCharacteristics())
                    if ((c.getProperties() & (NOTIFY | INDICATE)) != 0) shadowOf(gatt).allowCharacteristicNotification(c);
            }
        }

        boolean closed() {
            return shadowOf(gatt).isClosed();
        }

        /** Delivers to the app later on the main looper, unless the app has closed this GATT by then. */
        void post(final Runnable r) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!closed()) r.run();
                }
            });
        }

        void changed(final BluetoothGattCharacteristic c, final byte[] value) {
            post(new Runnable() {
                @Override
                public void run() {
                    c.setValue(value);
                    app.onCharacteristicChanged(gatt, c, value);
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            boolean connect = newState == BluetoothProfile.STATE_CONNECTED;
            wanted = connect;
            if (connect && !sInRange.contains(BleStandIn.this) || connect == up) return;
            up = connect;
            subscribed.clear();
            post(new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    app.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final byte[] value, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicRead(g, c, value, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicRead(g, c, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            byte[] value = c.getValue().clone();
            writes.add(new Write(c.getUuid(), value));
            post(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicWrite(g, c, status);
                }
            });
            if (up) onWrite(c.getUuid(), value);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            byte[] v = d.getValue();
            if (v != null && v.length > 0 && v[0] != 0) subscribed.add(d.getCharacteristic().getUuid());
            else subscribed.remove(d.getCharacteristic().getUuid());
            post(new Runnable() {
                @Override
                public void run() {
                    app.onDescriptorWrite(g, d, status);
                }
            });
        }
    }
}
