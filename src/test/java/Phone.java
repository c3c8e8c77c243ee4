import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's phone with no window, set up the way its Headless app does, with the record
 * store in memory.
 */
final class Phone implements EmulatorContext {

    /**
     * The emulator reads its display, input and fonts through these getters.
     */
    private final DisplayComponent component = new NoUiDisplayComponent();
    private final InputMethod input = new J2SEInputMethod();
    private final DeviceDisplay display = new J2SEDeviceDisplay(this);
    private final FontManager fonts = new J2SEFontManager();

    public DisplayComponent getDisplayComponent() { return component; }
    public InputMethod getDeviceInputMethod() { return input; }
    public DeviceDisplay getDeviceDisplay() { return display; }
    public FontManager getDeviceFontManager() { return fonts; }
    /**
     * Resources are found on the test class path.
     */
    public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
    public boolean platformRequest(String url) { return false; }

    private static Common emulator(String... args) {
        Common emulator = new Common(new Phone());
        // --rms memory keeps the record store in memory and not in files.
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory"));
        params.addAll(Arrays.asList(args));
        // This is MicroEmulator's default device description, on its J2SE device.
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        return emulator;
    }

    /** The device alone, with the canvas made and the shared resources loaded as the first cover does. */
    static void device() {
        emulator();
        // With no MIDlet, the canvas is made here, and screen 0 loads the shared resources as the
        // first cover does.
        ACode.menu = new Display(null);
        ACode.menu.setScreen((byte) 0);
    }

    /** The phone with the MIDlet given, not started yet. */
    static Common midlet() {
        // ACode is loaded by the system class loader, so the tests read and set the same static
        // fields the game uses.
        return emulator("--usesystemclassloader", "--propertiesjad", "target/program.jad", "ACode");
    }

    /** Starts the MIDlet as the phone does. */
    static void launch() {
        midlet().initMIDlet(true);
        // gameState is 0 once the MIDlet is running.
        await(() -> ACode.gameState == 0);
    }

    /** Starts the MIDlet, skips the cover with a key and answers Yes to the sound prompt. */
    static void start() {
        launch();
        toMenu();
    }

    static void toMenu() {
        await(() -> Display.screenIndex == 1);
        // KEY_NUM5 skips the cover. Mode 1 is the sound prompt, confirmed on its default option,
        // Yes.
        press(53);
        await(() -> MessageBox.visible && MessageBox.mode == 1);
        confirm();
    }

    /** Browses the main menu to the item and opens it. */
    static void open(int item) {
        // Each KEY_NUM6 moves one item. Seven presses without a match mean the item is not in the
        // menu.
        for(int i = 0; Display.menuScreen.items[Display.menuScreen.cursor] != item; i++) {
            if(i == 7)
                throw new AssertionError("no menu item " + item);
            press(54);
        }
        confirm();
    }

    static void await(BooleanSupplier condition) {
        // The wait fails after ten seconds, and the message carries the state to show where it
        // stuck.
        long end = System.currentTimeMillis() + 10000;
        while(!condition.getAsBoolean()) {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out in state " + ACode.gameState + ", box " + MessageBox.visible + " mode " + MessageBox.mode + ", phase " + Config.phase);
            sleep(10);
        }
    }

    /** A key pressed and let go, then time for the game to take it. */
    static void press(int key) {
        // Keys go straight to the canvas. The 150 ms sleep gives the game thread time to take a
        // key before the next one.
        ACode.menu.keyPressed(key);
        ACode.menu.keyReleased(key);
        sleep(150);
    }

    /** Confirms the box that shows once the bars are still, and waits for the bars to be still again. */
    static void confirm() {
        // Keys are taken only once the bars are still, so the wait comes before the press as well
        // as after it.
        await(() -> !Display.scrolling);
        press(-6);
        await(() -> !Display.scrolling);
    }

    /** Leaves the box with the back key. */
    static void back() {
        await(() -> !Display.scrolling);
        press(-7);
        await(() -> !Display.scrolling && !MessageBox.visible);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch(InterruptedException ex) {
            // An interrupt becomes a failure and is not swallowed.
            throw new RuntimeException(ex);
        }
    }
}
