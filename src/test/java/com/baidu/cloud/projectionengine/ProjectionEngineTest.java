/*
 * Runs the projection engine against a local media renderer over the loopback address. Devices
 * found by SSDP discovery are fed into the engine the same way its own search would, and then the
 * control tests take casting handles. Those handles send SOAP actions whose outcomes come back
 * through the render listener and are recorded as strings in events. Each test starts from a fresh
 * engine singleton, and tearDown stops any discovery thread before it closes the renderer. Checks
 * that depend on timing go through await, which polls for up to five seconds.
 */
package com.baidu.cloud.projectionengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.baidu.cloud.projectionengine.javadlna.PostStringRequest;
import com.baidu.cloud.projectionengine.javadlna.ProjectionRender;
import com.baidu.cloud.projectionengine.javadlna.UPnPDeviceDiscovery;
import com.baidu.cloud.projectionengine.javadlna.UPnpAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import dlna.discovery.DeviceDescriptionCallback;
import dlna.discovery.DlnaDevice;
import dlna.discovery.SoapActionPost;
import dlna.discovery.SsdpSearchTask;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import stubs.FakeMediaRenderer;

@RunWith(RobolectricTestRunner.class)
public class ProjectionEngineTest {

    /**
     * Devices reported through the engine's device listener; a copy-on-write list because
     * discovery threads add while the test thread reads.
     */
    private final List<DeviceUpnp> added = new CopyOnWriteArrayList<>();
    /**
     * Callbacks recorded as "<action> <result>" strings, so a test can await an outcome by plain
     * equality; filled from network callback threads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Every callback drops its index, so outcomes from all handles land in the one events list.
     */
    private final ProjectionRender.ProjectionRenderListener renderListener =
            new ProjectionRender.ProjectionRenderListener() {
                public void onSetAVTransportURI(int index, boolean result) { events.add("set " + result); }
                public void onPlayed(int index, boolean result) { events.add("played " + result); }
                public void onStoped(int index, boolean result) { events.add("stopped " + result); }
                public void onPaused(int index, boolean result) { events.add("paused " + result); }
                public void onDuration(int index, Integer duration) { events.add("duration " + duration); }
                public void onCurrent(int index, Integer position) { events.add("current " + position); }
            };

    private FakeMediaRenderer renderer;
    private ProjectionEngine engine;
    private Activity activity;
    private UPnPDeviceDiscovery discovery;
    private Thread search;

    @Before
    public void setUp() throws Exception {
        // Points SSDP at loopback so the only device answering is the renderer built on the next
        // line.
        System.setProperty("dlna.ssdp.address", "127.0.0.1");
        // A new renderer for every test, closed in tearDown; its control path /avt/control is the
        // one the join test rebuilds.
        renderer = new FakeMediaRenderer(7200, "/avt/control");
        // Clearing the static instance makes getInstance build a new engine, so devices and
        // handles from an earlier test cannot carry over.
        ProjectionEngine.instance = null;
        engine = ProjectionEngine.getInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // search() reports through engine.devicelistener, which this call sets.
        engine.setUpnpDeviceServerListener(activity, new DeviceUpnp.Devicelistener() {
            public void OnAddDevice(DeviceUpnp device) { added.add(device); }
            public void OnRemoveDevice(DeviceUpnp device) { }
        });
    }

    @After
    public void tearDown() throws Exception {
        // discovery stays null when a test never searched, or when the test stopped it itself and
        // cleared the field.
        if (discovery != null) {
            discovery.stop();
            // The bounded join keeps a stuck search thread from hanging the suite, and the
            // renderer is closed only after the search thread has been given time to end.
            search.join(2000);
        }
        renderer.close();
    }

    /**
     * Polls every 20 ms for up to 5 s and then asserts once more, so a timeout fails as a plain
     * assertion error.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** searchDeviceBegin's own search, behind its licence check. */
    private DeviceUpnp search() throws InterruptedException {
        // Each new device goes into arrayInerUpnpDevice and is reported as a DeviceUpnp carrying
        // its uuid, friendly name, model name and location.
        discovery = new UPnPDeviceDiscovery(activity, new UPnPDeviceDiscovery.OnDiscoveryListener() {
            public void OnStart() { }
            public void OnFoundNewDevice(DlnaDevice device) {
                engine.arrayInerUpnpDevice.add(device);
                DeviceUpnp deviceUpnp = new DeviceUpnp(device.uuid, device.friendlyName, device.modelName);
                deviceUpnp.location = device.location;
                engine.devicelistener.OnAddDevice(deviceUpnp);
            }
            public void OnFinish(HashSet<DlnaDevice> devices) { }
            public void OnError(Exception e) { }
        });
        // The search runs on its own thread; this waits for exactly one report and returns it.
        search = new Thread(new SsdpSearchTask(discovery));
        search.start();
        await(() -> added.size() == 1);
        return added.get(0);
    }

    /**
     * Search first, then take a handle on the found device: the common setup for the control
     * tests.
     */
    private int castHandle() throws InterruptedException {
        return engine.distributeProjectionRender(search(), renderListener);
    }

    @Test
    public void searchIsRefusedWithoutLicence() {
        // Without an applied licence the engine's search throws, which is why search() builds the
        // discovery directly.
        IllegalStateException e = assertThrows(IllegalStateException.class, engine::searchDeviceBegin);
        assertEquals("Auth failed, apply license first!", e.getMessage());
    }

    @Test
    public void searchReportsTheRendererOnceAndStops() throws Exception {
        DeviceUpnp device = search();
        // The reported uuid is the renderer's UDN without its first five characters.
        assertEquals(renderer.udn.substring(5), device.getUuid());
        assertEquals("Test Renderer", device.getFriendlName());
        assertEquals("FakeRenderer", device.modelName);
        assertEquals(renderer.location(), device.getLocation());
        // Waits 1.5 s after the first report so that any repeated SSDP answers would arrive; both
        // counts staying at one shows that duplicates are dropped.
        Thread.sleep(1500);
        assertEquals(1, added.size());
        assertEquals(1, discovery.devices.size());
        DlnaDevice found = discovery.devices.iterator().next();
        // urlBase is the location with description.xml removed, so it ends in a slash; the join
        // test strips that slash.
        assertEquals(renderer.location().replace("description.xml", ""), found.urlBase);

        // Stopping here and nulling the field lets tearDown skip a second stop.
        discovery.stop();
        search.join(2000);
        assertFalse(search.isAlive());
        discovery = null;
    }

    @Test
    public void handlesAreDistributedAndReleased() throws Exception {
        DeviceUpnp device = search();
        int first = engine.distributeProjectionRender(device, renderListener);
        int second = engine.distributeProjectionRender(device, renderListener);
        // Handles are consecutive, even for the same device.
        assertEquals(first + 1, second);
        // The render under a handle holds the very DlnaDevice that discovery stored.
        assertSame(engine.arrayInerUpnpDevice.get(0), engine.projectionRenderHashMap.get(first).device);
        engine.releaseProjectionRender(first);
        // A released handle maps to no render, so play on it throws NullPointerException.
        assertThrows(NullPointerException.class, () -> engine.play(first, 1));
        // A uuid that no discovered device has still uses up a handle, but no render is stored
        // under it.
        int unknown = engine.distributeProjectionRender(new DeviceUpnp("other", "x", "y"), renderListener);
        assertNull(engine.projectionRenderHashMap.get(unknown));
        // A device rebuilt from its stored uuid finds the renderer, which reports under its handle.
        int rebuilt = engine.distributeProjectionRender(new DeviceUpnp(new String(device.getUuid()), null, null), renderListener);
        // new String gives a distinct instance, so only a comparison by content can match it to
        // the stored device.
        assertEquals(rebuilt, (int) engine.projectionRenderHashMap.get(rebuilt).index);
    }

    @Test
    public void descriptionsWithoutAvTransportOrNotParsedAreSkipped() throws Exception {
        // Collects any device the callback would report; both bodies must leave it empty.
        List<DlnaDevice> found = new CopyOnWriteArrayList<>();
        UPnPDeviceDiscovery skipping = new UPnPDeviceDiscovery(activity, new UPnPDeviceDiscovery.OnDiscoveryListener() {
            public void OnStart() { }
            public void OnFoundNewDevice(DlnaDevice device) { found.add(device); }
            public void OnFinish(HashSet<DlnaDevice> devices) { }
            public void OnError(Exception e) { }
        });
        // The first body is XML with a UDN but no AVTransport service; the second is not XML at
        // all.
        String[] bodies = {"<root><device><UDN>uuid:1</UDN></device></root>", "<html><body>Not found"};
        for (String body : bodies) {
            // A 200 OK response built in memory goes straight to the description callback, so
            // nothing is fetched over the network.
            Response response = new Response.Builder().request(new Request.Builder().url(renderer.location()).build())
                    .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("text/xml"), body)).build();
            // Sender address and LOCATION header line in the shape an SSDP reply supplies.
            DlnaDevice device = new DlnaDevice("/127.0.0.1", "LOCATION: " + renderer.location());
            new DeviceDescriptionCallback(skipping, device).onResponse(null, response);
        }
        assertTrue(found.isEmpty());
        assertTrue(skipping.devices.isEmpty());
    }

    @Test
    public void castUrlIsSetAndPolledUntilStop() throws Exception {
        int handle = castHandle();
        engine.setAVTransportURL(handle, "http://127.0.0.1/media/movie.mp4");
        // The set callback comes first; after it the duration and position arrive from polling,
        // with no further call from the test.
        await(() -> events.contains("set true"));
        assertEquals("http://127.0.0.1/media/movie.mp4", renderer.uri);
        await(() -> events.contains("duration 7200") && events.contains("current 0"));
        // getDuration answers with the polled value, the same 7200 that the renderer was built
        // with.
        assertEquals(7200, (int) engine.getDuration(handle));

        engine.stop(handle);
        await(() -> events.contains("stopped true"));
        // The first 1.5 s lets in-flight polls settle; an unchanged event count over the next 1.5
        // s shows that polling ended with stop.
        Thread.sleep(1500);
        int polls = events.size();
        Thread.sleep(1500);
        assertEquals(polls, events.size());
    }

    @Test
    public void controlsReachTheRenderer() throws Exception {
        int handle = castHandle();
        engine.play(handle, 1);
        await(() -> events.contains("played true"));
        // Transport states are the AVTransport names PLAYING, PAUSED_PLAYBACK and STOPPED.
        assertEquals("PLAYING", renderer.transportState);
        engine.pause(handle);
        await(() -> events.contains("paused true"));
        assertEquals("PAUSED_PLAYBACK", renderer.transportState);
        // 3725 s is 1:02:05, so the hour, minute and second parts are all nonzero on the way to
        // the renderer and back.
        engine.seek(handle, 3725);
        await(() -> renderer.positionSeconds() == 3725);
        engine.setVolume(handle, 20);
        await(() -> renderer.volume == 20);
        assertEquals(1, (int) engine.getVolume(handle));

        engine.setAVTransportURL(handle, "http://127.0.0.1/media/other.mp4");
        engine.play(handle, 1);
        engine.seek(handle, 42);
        // getCurPos answers from polling, so it reaches 42 only after a poll that follows the
        // seek.
        await(() -> engine.getCurPos(handle) >= 42);
        engine.stop(handle);
        await(() -> "STOPPED".equals(renderer.transportState));
        assertEquals("1.0.0", engine.getVersion());
    }

    @Test
    public void controlUrlIsJoinedWithAndWithoutSlashes() throws Exception {
        search();
        DlnaDevice device = engine.arrayInerUpnpDevice.get(0);
        // base is urlBase without its trailing slash; the four pairs cover a slash present or
        // absent on each side of the join.
        String base = device.urlBase.substring(0, device.urlBase.length() - 1);
        String[][] joins = {{base, "/avt/control"}, {base, "avt/control"},
                {base + "/", "/avt/control"}, {base + "/", "avt/control"}};
        for (String[] join : joins) {
            // An empty location; urlBase and serviceInfo are set by hand so only the joining is
            // tested.
            DlnaDevice target = new DlnaDevice("/127.0.0.1", "");
            target.urlBase = join[0];
            // Keeps the discovered service type and puts the pair's control path in the control
            // URL position.
            target.serviceInfo = target.new ServiceInfo(device.serviceInfo.serviceType, "", "", join[1], "");
            List<String> answers = new CopyOnWriteArrayList<>();
            PostStringRequest request = new PostStringRequest((name, ok, message) -> answers.add(name));
            // run() executes on the test thread, so the answer has been recorded before the
            // assertion reads it.
            new SoapActionPost(request, new UPnpAction(UPnpAction.UPNP_ACTION_STOP), target).run();
            assertEquals(join[0] + " + " + join[1], 1, answers.size());
        }
    }
}
