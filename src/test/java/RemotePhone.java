/*
 * Runs extra phones as child JVMs and drives each one through a line protocol on its standard
 * streams. startRadio must run first: it picks a free port, starts the emulator server there and
 * sets the matching properties in this JVM, and each later RemotePhone gets the same properties on
 * its command line. Every child process goes into one static list, which a shutdown hook destroys.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Another phone for the Bluetooth tests: Phone.main in a JVM of its own, with the radio that
 * the test JVM uses. The radio is BlueCove's EmuServer, one a test class, on a free port.
 */
class RemotePhone {

    private static final List<Process> processes = new ArrayList<>();
    private static int radioPort;

    private final Process process;
    private final PrintStream in;
    private final BufferedReader out;
    /** What the phone printed, shown when it fails. */
    private final StringBuilder log = new StringBuilder();

    /** Starts the emulated air between phones and points this JVM's phone at it. */
    static void startRadio() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket is closed at once so that
        // the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            radioPort = socket.getLocalPort();
        }
        Process radio = java("-Dbluecove.emulator.properties=stubs/bluecove.emulator.properties",
                "com.intel.bluetooth.emu.EmuServer", "--port", "" + radioPort);
        processes.add(radio);
        for (String property : radioProperties()) {
            // Each entry has the form -Dkey=value, so dropping the first two characters and
            // splitting on = yields the key and the value.
            String[] pair = property.substring(2).split("=");
            System.setProperty(pair[0], pair[1]);
        }
        // Waits a fixed 1.5 s for the server to come up; nothing checks that it has.
        Thread.sleep(1500);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> processes.forEach(Process::destroyForcibly)));
    }

    private static String[] radioProperties() {
        return new String[] {"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
            "-Dbluecove.emu.rmiRegistryPort=" + radioPort};
    }

    private static Process java(String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        for (String arg : args) {
            command.add(arg);
        }
        // Merging standard error into standard output means that ask also sees and logs what the
        // child writes as errors.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    RemotePhone() throws IOException {
        String[] properties = radioProperties();
        process = java("-Djava.awt.headless=true", "-Dmicroedition.locale=en-US", properties[0], properties[1],
                properties[2], "Phone");
        processes.add(process);
        in = new PrintStream(process.getOutputStream(), true);
        out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    /**
     * Sends one command and reads lines until one starts with "=> ". The "=> !" check comes first,
     * because such a line also starts with "=> "; it fails with the rest of the line, so "=> !no
     * item" after "select Play" gives "select Play: no item". Other lines go into log, which is
     * printed on failure; end of output also fails.
     */
    String ask(String line) {
        in.println(line);
        try {
            for (String answer; (answer = out.readLine()) != null; ) {
                if (answer.startsWith("=> !")) {
                    System.err.print(log);
                    throw new AssertionError(line + ": " + answer.substring(4));
                }
                if (answer.startsWith("=> ")) {
                    return answer.substring(3);
                }
                log.append(answer).append('\n');
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("the phone ended at " + line);
    }

    void select(String item) {
        ask("select " + item);
    }

    void command(String label) {
        ask("command " + label);
    }

    void host(String name, String players, String level, String colour) {
        ask("host " + String.join("|", name, players, level, colour));
    }

    void join(String name, String colour) {
        ask("join " + name + "|" + colour);
    }

    void digit(int digit) {
        // '0' + digit is int arithmetic, so digit 5 sends "key 53", the character code, not the
        // character.
        ask("key " + ('0' + digit));
    }

    void waitScreen(int screen, Class<?> kind) {
        ask("wait " + screen + " " + kind.getName());
    }

    String items() {
        return ask("items");
    }

    String scores() {
        return ask("scores");
    }

    String cars() {
        return ask("cars");
    }

    String get(String path) {
        return ask("get " + path);
    }

    void waitFor(String path, String value) {
        Phone.waitUntil(path + " to be " + value, () -> get(path).equals(value));
    }
}
