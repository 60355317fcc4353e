/*
 * Exercises Installer end to end against the sample program folder under STUBS. Each headless test
 * builds an Installer from a folder holding a cfg.txt, installs into a JUnit temporary folder,
 * then checks the files, launch scripts, properties and launch that result. The window tests build
 * the Swing window on the event thread, walk its component tree to collect its texts, and drive it
 * mostly through SwingUtilities. Tests that change the JVM-wide system properties or default
 * Locale restore them in finally blocks, so later tests in the same JVM see the real values.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the installer on the stand-in program in stubs/, installing into a temporary folder. The
 * window tests need a display (xvfb-run).
 */
class InstallerTest {

    /**
     * Relative path, so the tests must run from the directory that holds this folder.
     */
    private static final Path STUBS = Path.of("stubs");

    /**
     * JUnit injects a fresh empty directory for each test and deletes it afterwards, so installs
     * from different tests never meet.
     */
    @TempDir
    Path tmp;

    /** The language main picks for a code given on the command line. */
    private static Installer.Lang lang(Installer installer, String code) throws IOException {
        // orElseThrow fails the test with NoSuchElementException when the installer offers no
        // language with that exact code.
        return installer.languages().stream().filter(l -> l.code().equals(code)).findFirst().orElseThrow();
    }

    /**
     * Always installs Italian into tmp/Sample with a progress callback that ignores its argument,
     * so calling it twice in one test installs over the first result.
     */
    private Path install(Installer installer) throws IOException {
        var target = tmp.resolve("Sample");
        installer.install(target, lang(installer, "it"), p -> {
        });
        return target;
    }

    /**
     * Keeps only regular files, with paths relative to folder in the platform's separator, so the
     * expected sets written with "/" assume a Unix-like system; a link to a directory such as
     * Manual is not a regular file and is left out. try-with-resources closes the walk stream,
     * which holds open directory handles.
     */
    private static Set<String> files(Path folder) throws IOException {
        try (var walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile).map(p -> folder.relativize(p).toString())
                    .collect(Collectors.toSet());
        }
    }

    @Test
    void headlessInstallCopiesAndAdaptsTheProgramFolder() throws IOException {
        var target = install(new Installer(STUBS));
        var cpu = System.getProperty("os.arch");
        // Mirrors the runtime choice: aarch64 or any arm name maps to the arm folder, anything
        // else to 64, e.g. amd64 gives Bin/jre/Linux/64/bin/java.
        var java = "Bin/jre/Linux/" + (cpu.equals("aarch64") || cpu.startsWith("arm") ? "arm" : "64") + "/bin/java";
        // An exact set, so any extra file, such as another system's runtime or launcher, fails the
        // test.
        assertEquals(Set.of(java, "Data/notes.txt", "init.properties", "sample.jar", "start.sh",
                "Help/presentation/01.png", "Help/presentation/02.png", "Help/presentation/HDPI/01.png",
                "Help/presentation/languages/english.rc", "Help/presentation/languages/italian.rc"), files(target));
        assertTrue(Files.isExecutable(target.resolve(java)));
        assertEquals(Path.of("Help"), Files.readSymbolicLink(target.resolve("Manual")));
        // endsWith proves the language line is the file's last line.
        assertTrue(Files.readString(target.resolve("init.properties")).endsWith("\nlanguage=it\n"));
        var script = target.resolve("start.sh");
        assertTrue(Files.isExecutable(script));
        // The last script line runs the chosen runtime on the jar and forwards every script
        // argument through "$@".
        assertTrue(Files.readString(script).endsWith("\n\"" + java + "\" -jar \"sample.jar\" \"$@\"\n"));
    }

    @Test
    void updateKeepsUserDataAndReplacesProgramFiles() throws IOException {
        var installer = new Installer(STUBS);
        var target = install(installer);
        // Simulates user changes: the data file and the other init key must survive the reinstall,
        // while the language is reset to it and the jar is replaced.
        Files.writeString(target.resolve("Data/notes.txt"), "mine");
        Files.writeString(target.resolve("init.properties"), "theme=dark\nlanguage=en\n");
        Files.writeString(target.resolve("sample.jar"), "old");
        install(installer);
        assertEquals("mine", Files.readString(target.resolve("Data/notes.txt")));
        assertEquals("theme=dark\nlanguage=it\n", Files.readString(target.resolve("init.properties")));
        assertEquals(Files.readString(STUBS.resolve("Sample/sample.jar")), Files.readString(target.resolve("sample.jar")));
    }

    @Test
    void launchRunsTheStartScriptWithTheConfiguredArguments() throws Exception {
        var installer = new Installer(STUBS);
        // toRealPath resolves any links in the temporary path, so the expected first line uses the
        // same spelling the launched program records.
        var target = install(installer).toRealPath();
        installer.launch(target);
        var launched = target.resolve("launched.txt");
        // launch does not wait, so this polls up to 100 times at 100 ms (about 10 s) until all
        // five lines exist; checking existence alone could read a half-written file.
        for (int i = 0; i < 100 && !(Files.exists(launched) && Files.readAllLines(launched).size() == 5); i++) {
            Thread.sleep(100);
        }
        // The two trailing arguments come from cfg.txt, the same list the cfg test reads from the
        // arguments field.
        assertEquals(List.of(target.toString(), "-jar", "sample.jar", "--first", "--second"),
                Files.readAllLines(launched));
    }

    @Test
    void otherSystemsKeepTheirRuntimeAndLauncher() throws IOException {
        var name = System.getProperty("os.name");
        var cpu = System.getProperty("os.arch");
        Installer windows;
        Installer mac;
        // The system is read when the Installer is constructed, so the faked properties need only
        // hold around the constructor calls; install runs later with the real values restored.
        try {
            System.setProperty("os.arch", "amd64");
            System.setProperty("os.name", "Windows 11");
            windows = new Installer(STUBS);
            System.setProperty("os.name", "Mac OS X");
            mac = new Installer(STUBS);
        } finally {
            System.setProperty("os.name", name);
            System.setProperty("os.arch", cpu);
        }
        var win = tmp.resolve("win");
        windows.install(win, lang(windows, "en"), p -> {
        });
        var files = files(win);
        assertTrue(files.containsAll(List.of("Bin/jre/Windows/64/bin/java.exe", "start.bat")));
        // && binds tighter than ||, so this rejects any Linux runtime file and any start.*
        // launcher other than start.bat.
        assertFalse(files.stream().anyMatch(f -> f.startsWith("Bin/jre/Linux") || f.startsWith("start.")
                && !f.equals("start.bat")));
        // The Windows launcher uses backslashes and forwards arguments with %*.
        assertTrue(Files.readString(win.resolve("start.bat"))
                .endsWith("\n\"Bin\\jre\\Windows\\64\\bin\\java.exe\" -jar \"sample.jar\" %*\n"));
        var osx = tmp.resolve("mac");
        mac.install(osx, lang(mac, "en"), p -> {
        });
        files = files(osx);
        assertTrue(files.contains("start.command"));
        // For the Mac target every file under Bin/jre/ is dropped and start.command is the only
        // launcher kept.
        assertFalse(files.stream().anyMatch(f -> f.startsWith("Bin/jre/") || f.startsWith("start.")
                && !f.equals("start.command")));
    }

    @Test
    void readPropertiesSkipsBomCommentsAndLinesWithoutKey() throws IOException {
        var file = tmp.resolve("cfg.txt");
        // Covers a leading BOM before the first key, CRLF endings, spaces around =, a # comment,
        // an empty key (=3), a line with no = (none), a value that itself holds = (only the first
        // splits), and a last line with no newline.
        Files.write(file, "\ufeffa = 1\r\n#b=2\n=3\nnone\nc=x=y\nd=caf\u00e9".getBytes(UTF_8));
        assertEquals(Map.of("a", "1", "c", "x=y", "d", "caf\u00e9"), Installer.readProperties(file));
        // In windows-1252 the é is one byte that is not valid UTF-8, yet the result still reads
        // café, so the parser copes with that encoding too.
        Files.write(file, "d=caf\u00e9".getBytes(Charset.forName("windows-1252")));
        assertEquals(Map.of("d", "caf\u00e9"), Installer.readProperties(file));
    }

    @Test
    void resolveIgnoresCase() throws IOException {
        // Backslashes, doubled slashes and wrong case are matched against the real entries, and
        // the result has the on-disk spelling.
        assertEquals(STUBS.resolve("Sample/Help/presentation"), Installer.resolve(STUBS, "SAMPLE\\help//Presentation"));
    }

    @Test
    void initialLanguageTakesConfiguredThenSystemThenEnglishThenFirst() throws IOException {
        // The key is upper case and the value is a language name rather than a code.
        Files.writeString(tmp.resolve("cfg.txt"), "LANGUAGE=Italiano\n");
        var configured = new Installer(tmp);
        var plain = new Installer(STUBS);
        var english = Installer.Lang.of("english");
        var german = Installer.Lang.of("German");
        var italian = Installer.Lang.of("italian");
        var locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMAN);
            // Traced order: the configured Italiano beats the German locale; without config the
            // German locale picks german; Japanese is not offered, so english wins; with neither
            // offered the first entry, german, is taken.
            assertEquals(italian, configured.initialLanguage(List.of(english, german, italian)));
            assertEquals(german, plain.initialLanguage(List.of(english, german, italian)));
            Locale.setDefault(Locale.JAPANESE);
            assertEquals(english, plain.initialLanguage(List.of(german, english)));
            assertEquals(german, plain.initialLanguage(List.of(german, italian)));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void setLanguageReplacesTheLineOrAppendsIt() throws IOException {
        var init = tmp.resolve("init.properties");
        // Replacing keeps the CRLF endings; with no language line, one is appended ending in "\n",
        // after adding a newline to a last line that lacks one.
        Files.writeString(init, "a=1\r\nlanguage=en\r\nb=2\r\n");
        Installer.setLanguage(init, Installer.Lang.of("german"));
        assertEquals("a=1\r\nlanguage=de\r\nb=2\r\n", Files.readString(init));
        Files.writeString(init, "a=1");
        Installer.setLanguage(init, Installer.Lang.of("french"));
        assertEquals("a=1\nlanguage=fr\n", Files.readString(init));
    }

    @Test
    void existingStartScriptGetsTheArgumentsOnce() throws IOException {
        var installer = new Installer(STUBS);
        var script = install(installer).resolve("start.sh");
        // A hand-edited script is not regenerated: two reinstalls add "$@" to the java line just
        // once and keep -Xmx1g.
        Files.writeString(script, "#!/bin/bash\njava -Xmx1g -jar sample.jar\n");
        install(installer);
        install(installer);
        assertEquals("#!/bin/bash\njava -Xmx1g -jar sample.jar \"$@\"\n", Files.readString(script));
    }

    @Test
    void isValidTargetRefusesRootSourceAndFiles() throws IOException {
        var installer = new Installer(STUBS);
        // Refused: the filesystem root, a folder inside the source program, the source folder
        // itself and a file; a folder next to the source program is accepted.
        assertFalse(installer.isValidTarget(Path.of("/")));
        assertFalse(installer.isValidTarget(STUBS.resolve("Sample/Data")));
        assertFalse(installer.isValidTarget(STUBS));
        assertFalse(installer.isValidTarget(STUBS.resolve("cfg.txt")));
        assertTrue(installer.isValidTarget(STUBS.resolve("Sample2")));
    }

    @Test
    void cfgKeysIgnoreCaseAndFallBackToDefaults() throws IOException {
        assertEquals(List.of("--first", "--second"), new Installer(STUBS).arguments);
        var cfg = tmp.resolve("cfg.txt");
        // Traced: dir gives Prog, product falls back to it, version is empty, the jar falls back
        // to L1.jar, and an empty or negative size becomes 0.
        Files.writeString(cfg, "dir=Prog\nwindow_width=\nWINDOW_HEIGHT=-5\n");
        var installer = new Installer(tmp);
        assertEquals(List.of("Prog", "Prog", "", "L1.jar", 0, 0), List.of(installer.dirName, installer.product,
                installer.version, installer.jarName, installer.windowWidth, installer.windowHeight));
        // The presentation folder follows the configured dir.
        assertEquals(tmp.resolve("Prog/Help/presentation"), installer.presentation);
        Files.writeString(cfg, "WINDOW_WIDTH=wide\nWINDOW_HEIGHT= 600 \n");
        installer = new Installer(tmp);
        // With no dir key the name falls back to LabelOne, a non-numeric width becomes 0 and " 600
        // " is trimmed to 600.
        assertEquals(List.of("LabelOne", 0, 600), List.of(installer.dirName, installer.windowWidth, installer.windowHeight));
    }

    // --- the window, under a display ------------------------------------------

    /** Builds and shows the window on the event thread as main does, in an English locale. */
    private static Installer.Window window() throws Exception {
        // A one-element array lets the lambda hand the window out of invokeAndWait.
        var window = new Installer.Window[1];
        var locale = Locale.getDefault();
        // invokeAndWait builds the window before returning, so restoring the locale afterwards
        // still leaves English as the window's initial language.
        Locale.setDefault(Locale.ENGLISH);
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    window[0] = new Installer(STUBS).new Window();
                } catch (IOException failure) {
                    // A Runnable cannot throw the checked exception; invokeAndWait rethrows it
                    // wrapped in InvocationTargetException, failing the test.
                    throw new UncheckedIOException(failure);
                }
                window[0].frame.setVisible(true);
            });
        } finally {
            Locale.setDefault(locale);
        }
        return window[0];
    }

    /**
     * Depth-first search that also looks inside matching containers, so nested matches are found
     * too.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        var found = new ArrayList<T>();
        for (var child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container inner) {
                found.addAll(find(inner, type));
            }
        }
        return found;
    }

    /**
     * Order does not matter, since callers only use containsAll.
     */
    private static List<String> texts(Container root) {
        var texts = new ArrayList<String>();
        find(root, JLabel.class).forEach(label -> texts.add(label.getText()));
        find(root, AbstractButton.class).forEach(button -> texts.add(button.getText()));
        find(root, JTextArea.class).forEach(area -> texts.add(area.getText()));
        return texts;
    }

    @Test
    void windowShowsTheTextsOfTheChosenLanguage() throws Exception {
        var frame = window().frame;
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("Install Sample Program 1.0", frame.getTitle());
            assertTrue(texts(frame).containsAll(List.of("Replay", "Skip", "Language", "Install Sample Program in",
                    "Browse...", "Install Sample Program", "Exit", "Welcome to Sample Program.")));
            // Choosing Italian relabels the title and texts at once, within the same event task;
            // texts with no Italian entry, such as Skip and Browse..., stay English.
            find(frame, JComboBox.class).get(0).setSelectedItem(Installer.Lang.of("italian"));
            assertEquals("Installa Sample Program 1.0", frame.getTitle());
            assertTrue(texts(frame).containsAll(List.of("Rivedi", "Skip", "Lingua", "Install Sample Program in",
                    "Browse...", "Installa Sample Program", "Esci", "Benvenuti in Sample Program.")));
            // Disposing the frame stops it from showing up as a leftover window in later tests.
            frame.dispose();
        });
    }

    @Test
    void installFromTheWindowRefusesAnEmptyFolder() throws Exception {
        var frame = window().frame;
        // invokeLater rather than invokeAndWait, because doClick opens a modal dialog that blocks
        // this event task until closed and would hang the test thread.
        SwingUtilities.invokeLater(() -> {
            // A folder made of spaces alone must count as empty.
            find(frame, JTextField.class).get(0).setText(" ");
            find(frame, JButton.class).stream().filter(b -> b.getText().equals("Install Sample Program"))
                    .findFirst().orElseThrow().doClick();
        });
        JDialog dialog = null;
        // Polls up to about 10 s for a showing JDialog, since the dialog opens asynchronously.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            dialog = Arrays.stream(java.awt.Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                    .map(JDialog.class::cast).findFirst().orElse(null);
        }
        assertNotNull(dialog);
        assertEquals("Invalid folder. Please choose another one.", find(dialog, JOptionPane.class).get(0).getMessage());
        SwingUtilities.invokeAndWait(dialog::dispose);
        SwingUtilities.invokeAndWait(() -> {
            // An unpainted progress string shows that no install was started.
            assertFalse(find(frame, JProgressBar.class).get(0).isStringPainted());
            frame.dispose();
        });
    }
}
