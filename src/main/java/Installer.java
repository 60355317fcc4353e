/*
 * Copies a program folder, located through a key=value file named cfg.txt beside the running code,
 * into a folder the user picks, then adapts the copy to this machine. The constructor reads the
 * configuration once into final fields that every later step uses. list walks the source and
 * filters it through skip, and install copies the result while keeping user data on updates. It
 * then writes the language line and writes or patches the start script. main either installs
 * straight from command-line arguments or builds a Window that shows slides and captions while it
 * checks the target. The Window runs install on a background worker and finally calls launch on
 * the installed copy.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.function.IntConsumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 *
 * L'installatore: legge {@code cfg.txt} nella propria cartella e copia la
 * cartella del programma nella destinazione scelta, mostrando le slide della
 * presentazione.<br><br>
 * Uso senza interfaccia:<br>
 * {@code --install <cartella> [lingua]}
 *
 */
public class Installer {

    /**
     * The constant names are used as text through toString in paths such as Bin/jre/Linux/64, so
     * renaming one changes which bundled runtime folder is kept and run.
     */
    enum Os {

        Windows,
        MacOsX,
        Linux;
    }

    /**
     * Una lingua tra quelle di {@code languages/}. {@link #code} è quello
     * usato in {@code init.properties}.
     */
    record Lang(String file, String label, String code) {

        /**
         * Matches the .rc base name ignoring case, so German.rc gives file "German", label
         * "Deutsch" and code "de". An unknown name keeps itself as label and gets an empty code,
         * so install leaves init.properties alone and texts falls back to the English built-in
         * messages.
         */
        static Lang of(String file) {
            return switch (file.toLowerCase(java.util.Locale.ROOT)) {
                case "italian" ->
                    new Lang(file, "Italiano", "it");
                case "english" ->
                    new Lang(file, "English", "en");
                case "german", "deutsch" ->
                    new Lang(file, "Deutsch", "de");
                case "french" ->
                    new Lang(file, "Français", "fr");
                case "spanish" ->
                    new Lang(file, "Español", "es");
                case "russian" ->
                    new Lang(file, "Русский", "ru");
                default ->
                    new Lang(file, file, "");
            };
        }

        /**
         * The language combo box shows its items through toString, so this is what the user sees
         * in the list.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    // --- messaggi propri dell'installatore, nell'ordine di CODES ------------
    private static final List<String> CODES
            = List.of("it", "en", "de", "fr", "es", "ru");
    /**
     * Each array must hold exactly one entry per code in CODES, in the same order, because texts
     * picks a translation by its position. These keys are put after the .rc files are read, so
     * they override any .rc line with the same key.
     */
    private static final Map<String, String[]> MESSAGES
            = Map.of(
                    "MSG_UPDATE", new String[]{
                        "In questa cartella XXXX è già installato.\nAggiornare il programma? Dati e configurazioni vengono conservati.",
                        "XXXX is already installed in this folder.\nUpdate the program? Data and settings are kept.",
                        "XXXX ist in diesem Ordner bereits installiert.\nProgramm aktualisieren? Daten und Einstellungen bleiben erhalten.",
                        "XXXX est déjà installé dans ce dossier.\nMettre à jour le programme ? Les données et réglages sont conservés.",
                        "XXXX ya está instalado en esta carpeta.\n¿Actualizar el programa? Se conservan datos y ajustes.",
                        "XXXX уже установлен в этой папке.\nОбновить программу? Данные и настройки сохранятся."},
                    "MSG_BADDIR", new String[]{
                        "Cartella non valida. Scegline un'altra.",
                        "Invalid folder. Please choose another one.",
                        "Ungültiger Ordner. Bitte einen anderen wählen.",
                        "Dossier non valide. Choisissez-en un autre.",
                        "Carpeta no válida. Elija otra.",
                        "Недопустимая папка. Выберите другую."},
                    "MSG_SPACE", new String[]{
                        "Spazio su disco insufficiente.",
                        "Not enough disk space.",
                        "Nicht genug Speicherplatz.",
                        "Espace disque insuffisant.",
                        "Espacio en disco insuficiente.",
                        "Недостаточно места на диске."},
                    "MSG_ERROR", new String[]{
                        "Installazione non riuscita:",
                        "Installation failed:",
                        "Installation fehlgeschlagen:",
                        "Échec de l'installation :",
                        "Error en la instalación:",
                        "Ошибка установки:"});

    // Non tutto viene sovrascritto dall'installazione: questi sono i dati
    // dell'utente, conservati quando si aggiorna un'installazione esistente
    private static final List<String> USER_DATA
            = List.of("Data", "Cfg", "Ap/Cfg", "Document", "init.properties", "mail.properties");

    /**
     * Both values come from system properties once per instance and decide which runtime, start
     * script and launch command are used.
     */
    final Os os = detectOs();
    final String arch = detectArch();
    // --- dati letti dal cfg.txt --------------------------------------------
    final Path base;          // la cartella dell'installatore
    final Path source;        // cartella da copiare
    /**
     * Defaults to the folder name and replaces every XXXX in the loaded texts.
     */
    final String product;
    final String version;
    final String jarName;
    final String dirName;
    final Path presentation;  // slide, didascalie e lingue
    /**
     * Filled from ARGUMENT_0 to ARGUMENT_9 and passed after the script name when the installed
     * program is launched.
     */
    final List<String> arguments = new ArrayList<>();
    /**
     * Stored lower-case and matched by prefix against language file names in initialLanguage.
     */
    private final String startLanguage;
    final int windowWidth;
    final int windowHeight;

    /**
     * A missing cfg.txt yields an empty map, so every field takes its default. Keys that differ
     * only in case collapse into one entry of the case-insensitive map, and the one kept depends
     * on the iteration order of the HashMap returned by readProperties.
     */
    Installer(Path binDir) throws IOException {
        base = binDir;
        // chiavi del cfg.txt senza badare alle maiuscole
        var cfg = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        cfg.putAll(readProperties(binDir.resolve("cfg.txt")));
        dirName = cfg.getOrDefault("DIR", "LabelOne");
        product = cfg.getOrDefault("PRO", dirName);
        version = cfg.getOrDefault("VERSION", "");
        jarName = cfg.getOrDefault("JAR", "L1.jar");
        startLanguage = cfg.getOrDefault("LANGUAGE", "").toLowerCase(java.util.Locale.ROOT);
        // Keys are read in numeric order and empty or missing ones are skipped, so gaps are
        // allowed: ARGUMENT_0=a and ARGUMENT_3=b give the list [a, b].
        for (int i = 0; i <= 9; i++) {
            String argument = cfg.getOrDefault("ARGUMENT_" + i, "");
            if (!argument.isEmpty()) {
                arguments.add(argument);
            }
        }
        // Dimensioni desiderate della finestra; 0 = non indicate: vale la
        // misura calcolata
        windowWidth = number(cfg.get("WINDOW_WIDTH"));
        windowHeight = number(cfg.get("WINDOW_HEIGHT"));
        // resolve ignora le maiuscole dei nomi
        source = resolve(binDir, dirName);
        presentation = resolve(binDir, cfg.getOrDefault("PRESENTATION",
                dirName + "/Help/presentation"));
    }

    /**
     * Null, blank, non-numeric or out-of-int-range text all give 0, and negatives are clamped to
     * 0. For example, " 800 " gives 800 and "-5" gives 0.
     */
    private static int number(String text) {
        try {
            return text == null ? 0 : Math.max(0, Integer.parseInt(text.trim()));
        } catch (NumberFormatException ignore) {
            return 0;
        }
    }

    /**
     * Un percorso relativo senza badare alle maiuscole: se un nome non esiste
     * così com'è, si cerca nella cartella quello che differisce solo per le
     * maiuscole.
     */
    static Path resolve(Path base, String relative) throws IOException {
        var path = base;
        // Splits on runs of slashes or backslashes, so "a//b\\c" yields a, b and c. A leading
        // separator yields an empty first name that is skipped, which keeps the path relative to
        // base.
        for (var name : relative.split("[\\\\/]+")) {
            if (name.isEmpty()) {
                continue;
            }
            var direct = path.resolve(name);
            // Lists the folder only when the exact name is missing and takes the first
            // case-insensitive match in listing order. With no match it keeps the non-existent
            // direct path, so later names are resolved beneath a path that does not exist.
            if (!Files.exists(direct) && Files.isDirectory(path)) {
                try (var listing = Files.list(path)) {
                    direct = listing.filter(p -> p.getFileName().toString()
                            .equalsIgnoreCase(name)).findFirst().orElse(direct);
                }
            }
            path = direct;
        }
        return path;
    }

    /**
     * Le lingue disponibili: una per ogni {@code languages/*.rc}; almeno
     * l'inglese.
     */
    List<Lang> languages() throws IOException {
        // Names are sorted, which fixes the order of the combo box. The three-character ".rc"
        // suffix is cut off, and hidden files are excluded.
        List<Lang> list = new ArrayList<>();
        var dir = presentation.resolve("languages");
        if (Files.isDirectory(dir)) {
            try (var files = Files.list(dir)) {
                files.map(file -> file.getFileName().toString())
                        .filter(name -> name.endsWith(".rc") && !name.startsWith("."))
                        .sorted()
                        .forEach(name -> list.add(Lang.of(name.substring(0, name.length() - 3))));
            }
        }
        // The English entry is added even if english.rc is absent, in which case texts reads
        // missing files as empty maps and shows keys instead of text.
        if (list.isEmpty()) {
            list.add(Lang.of("english"));
        }
        return list;
    }

    /**
     * La lingua proposta: quella scelta nel cfg.txt, poi la lingua di sistema,
     * poi l'inglese.
     */
    Lang initialLanguage(List<Lang> languages) {
        // The configured language matches by prefix, so LANGUAGE=italiano selects the file
        // "italian". An empty setting matches nothing because every file name is non-empty. Next
        // comes the system language code, then "en", then the first entry of the list, which is
        // never empty.
        var system = java.util.Locale.getDefault().getLanguage();
        return languages.stream()
                .filter(lang -> startLanguage.startsWith(lang.file.toLowerCase(java.util.Locale.ROOT)))
                .findFirst()
                .or(() -> languages.stream().filter(lang -> lang.code.equals(system)).findFirst())
                .or(() -> languages.stream().filter(lang -> lang.code.equals("en")).findFirst())
                .orElse(languages.get(0));
    }

    /**
     * Any name that starts with neither "windows" nor "mac" is treated as Linux.
     */
    static Os detectOs() {
        var name = System.getProperty("os.name").toLowerCase(java.util.Locale.ROOT);
        if (name.startsWith("windows")) {
            return Os.Windows;
        }
        if (name.startsWith("mac")) {
            return Os.MacOsX;
        }
        return Os.Linux;
    }

    /**
     * La sottocartella di {@code Bin/jre/<Sistema>/}: {@code arm} sui
     * processori ARM, altrimenti {@code 64}.
     */
    static String detectArch() {
        // Only aarch64 and names starting with "arm" give "arm". Every other value, including
        // 32-bit names such as x86, gives "64".
        var cpu = System.getProperty("os.arch").toLowerCase(java.util.Locale.ROOT);
        return cpu.equals("aarch64") || cpu.startsWith("arm") ? "arm" : "64";
    }

    /**
     * Legge un testo: prima UTF-8, e se è una sequenza invalida lo si rilegge
     * in windows-1252.
     */
    static String readText(Path file) throws IOException {
        // A decoder from newDecoder reports malformed input instead of replacing it, so invalid
        // UTF-8 throws and the bytes are decoded again as windows-1252. A UTF-8 BOM is kept here,
        // and readProperties removes it.
        var bytes = Files.readAllBytes(file);
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(java.nio.ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException ignore) {
            return new String(bytes, java.nio.charset.Charset.forName("windows-1252"));
        }
    }

    /**
     * Righe {@code chiave=valore}; ignora il BOM e le righe che iniziano con
     * {@code #}. File mancante = mappa vuota.
     */
    static Map<String, String> readProperties(Path file) throws IOException {
        var map = new HashMap<String, String>();
        if (!Files.exists(file)) {
            return map;
        }
        // The BOM is removed before splitting so that it does not become part of the first key. \R
        // splits on LF, CRLF and other line breaks.
        for (var line : readText(file).replace("\ufeff", "").split("\\R")) {
            // Lines with no '=' or with '=' first are ignored. The value keeps any later '='
            // characters, and both sides are trimmed. A repeated key keeps its last value. Only a
            // '#' in the very first column marks a comment.
            int i = line.indexOf('=');
            if (i > 0 && !line.startsWith("#")) {
                map.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        }
        return map;
    }

    /**
     * Tutti i testi della finestra nella lingua scelta: l'inglese come base e,
     * sopra, quella lingua, così chiavi mancanti ripiegano sull'inglese. I
     * {@code XXXX} diventano il nome del programma.
     */
    Map<String, String> texts(Lang lang) {
        // Layering order matters: the English .rc first, whatever its case, then the chosen
        // language over it, then the built-in messages, then the XXXX replacement, which also
        // reaches slide captions.
        var dir = presentation.resolve("languages");
        var map = new HashMap<String, String>();
        try {
            map.putAll(readProperties(resolve(dir, "english.rc")));
            map.putAll(readProperties(dir.resolve(lang.file + ".rc")));
        } catch (IOException unreadable) {
            // If the chosen file fails after the English one was read, the English texts stay in use.
            System.err.println("Testi non leggibili: " + unreadable);
        }
        // Unknown codes, including the empty one, use the English column of MESSAGES. The index is
        // computed once so that the lambda can capture it.
        int i = CODES.contains(lang.code) ? CODES.indexOf(lang.code) : CODES.indexOf("en");
        MESSAGES.forEach((key, translations) -> map.put(key, translations[i]));
        map.replaceAll((key, text) -> text.replace("XXXX", product));
        return map;
    }

    /**
     * @return la cartella {@code DIR} sull'unità di sistema su Windows, nella
     * home negli altri sistemi
     */
    Path defaultTarget() {
        if (os == Os.Windows) {
            var drive = System.getenv("SystemDrive");
            // With SystemDrive=D: the result is D:\ followed by the folder name, and without that
            // variable it uses C:\.
            return Path.of((drive == null ? "C:" : drive) + "\\", dirName);
        }
        return Path.of(System.getProperty("user.home"), dirName);
    }

    /**
     * @return {@code true} se nella cartella c'è già il jar del programma
     */
    boolean isInstalled(Path target) {
        // Only the jar decides: a folder holding user data but no jar is treated as a fresh
        // install, so nothing in it is preserved.
        return Files.exists(target.resolve(jarName));
    }

    /**
     * @return {@code true} se nella cartella può essere installato il prodotto
     */
    boolean isValidTarget(Path target) {
        // Both paths are made absolute and normalized so that ".." or relative input cannot get
        // past the containment checks. Path.startsWith compares whole name elements, so /x/Prog2
        // is not treated as being inside /x/Prog.
        var path = target.toAbsolutePath().normalize();
        var sorgente = source.toAbsolutePath().normalize();
        // A root such as / or C:\ has no parent and is rejected. Installing into the source or any
        // folder beneath it, or into a folder that contains the source, is refused. An existing
        // regular file is refused too.
        return path.getParent() != null // non la radice
                && !path.startsWith(sorgente)// non dentro la sorgente
                && !sorgente.startsWith(path)// né la contiene
                && (!Files.exists(path) || Files.isDirectory(path)); // se esiste dev'essere una cartella
    }

    /**
     * La copia salta questi percorsi: i file di sistema del Mac, i log, Setup,
     * Autorun e cfg.txt, il jre di altri sistemi o di altre architetture e gli
     * avvii di altri sistemi.
     */
    boolean skip(String rel) {
        // rel always uses forward slashes, as produced in list, so the last element is the file
        // name.
        var name = rel.substring(rel.lastIndexOf('/') + 1);
        if (name.equals(".DS_Store") || name.startsWith("._")
                || name.startsWith("log_") && name.endsWith(".dat")
                || rel.equals("Bin/Setup.exe") || rel.equals("Bin/Autorun.inf")
                || rel.equals("Bin/cfg.txt")) {
            return true;
        }
        // Under Bin/jre/ only the folder for this system, its architecture folder and everything
        // inside that are kept. On Linux x64, Bin/jre/Linux and Bin/jre/Linux/64/... are copied,
        // while Bin/jre/Windows is skipped together with its whole subtree. Loose files directly
        // in Bin/jre/ are skipped. The Bin/jre folder itself does not start with "Bin/jre/" and is
        // kept.
        if (rel.startsWith("Bin/jre/")) {
            var jre = "Bin/jre/" + os + "/" + arch;
            return !rel.equals("Bin/jre/" + os) && !rel.equals(jre)
                    && !rel.startsWith(jre + "/");
        }
        // Launchers of other systems are dropped. Any path ending in ".app" counts as a Mac bundle
        // at any depth, so its whole subtree is skipped off the Mac.
        return os != Os.Windows && (rel.equals("start.bat") || rel.equals("start.cmd"))
                || os != Os.MacOsX && (rel.equals("start.command") || rel.endsWith(".app"))
                || os != Os.Linux && rel.equals("start.sh");
    }

    /**
     * bytes is 0 for folders, and rel is the source-relative path with forward slashes that skip
     * and USER_DATA are tested against.
     */
    private record Item(Path from, Path to, long bytes, String rel) {

    }

    /**
     * The target passed to list only shapes the unused destination paths. The sum counts every
     * file that install would consider, including files kept as user data.
     */
    long sizeToCopy() throws IOException {
        return list(source).stream().mapToLong(Item::bytes).sum();
    }
    /**
     *
     * @param target cartella dell'installazione
     * @return le cartelle e i file da copiare dalla sorgente, ciascuno con la
     * sua destinazione sotto {@code target}
     */
    private List<Item> list(Path target) throws IOException {
        // walkFileTree visits a folder before its contents, so each folder item comes before its
        // files and install can create folders before copying into them. The source root itself is
        // not listed.
        var items = new ArrayList<Item>();
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            private String rel(Path p) {
                return source.relativize(p).toString().replace('\\', '/');
            }

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) {
                if (dir.equals(source)) {
                    return FileVisitResult.CONTINUE;
                }
                // Skipping a folder prunes its entire subtree, so nothing under it reaches the
                // list.
                if (skip(rel(dir))) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                items.add(new Item(dir, target.resolve(source.relativize(dir)), 0, rel(dir)));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                if (!skip(rel(file))) {
                    items.add(new Item(file, target.resolve(source.relativize(file)), attributes.size(), rel(file)));
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return items;
    }

    /**
     * Copia la cartella sorgente su {@code target} (sovrascrivendo ma
     * conservando i dati dell'utente negli aggiornamenti), applica la lingua e
     * prepara lo script di avvio.
     *
     * @param lang la lingua da impostare; senza codice non si imposta
     */
    void install(Path target, Lang lang, IntConsumer progress) throws IOException {
        // Whether this is an update is decided before anything is copied, because copying the jar
        // would otherwise make every run look like an update.
        var update = isInstalled(target);
        var items = list(target);
        // The minimum of 1 avoids a division by zero when all files are empty.
        long total = Math.max(1, items.stream().mapToLong(Item::bytes).sum());
        long copied = 0;
        Files.createDirectories(target);
        for (var item : items) {
            if (Files.isDirectory(item.from, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectories(item.to);
                continue;
            }
            // A file counts as user data only during an update and only if it already exists at
            // the target. A new user-data file in the source is therefore still copied.
            // Ap/Cfg/x.ini matches Ap/Cfg, while a top-level Datafile does not match Data.
            boolean userData = update && Files.exists(item.to)
                    && USER_DATA.stream().anyMatch(d -> item.rel.equals(d) || item.rel.startsWith(d + "/"));
            if (!userData) {
                if (Files.exists(item.to)) {
                    // Clears a read-only flag left on the existing copy so that the replacement
                    // can overwrite it.
                    item.to.toFile().setWritable(true);
                }
                // NOFOLLOW_LINKS copia i collegamenti simbolici come tali
                Files.copy(item.from, item.to,
                        StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS);
                // Makes the copy writable whatever permissions it ended up with, so that a later
                // update can replace it.
                item.to.toFile().setWritable(true);
                if (needsExecute(item.rel)) {
                    item.to.toFile().setExecutable(true, false);
                }
            }
            // Preserved files also advance the bar, so it reaches 100 when the loop ends. An
            // IOException stops the loop and leaves a partial copy in place.
            copied += item.bytes;
            progress.accept((int) (copied * 100 / total));
        }
        // Runs after the copy so that it edits whichever init.properties is now at the target,
        // whether new or preserved.
        if (!lang.code.isEmpty()) {
            setLanguage(target.resolve("init.properties"), lang);
        }
        // Runs after the copy because it may patch the script that was just copied.
        prepareStartScript(target);
        if (os == Os.MacOsX) {
            // toglie la quarantena ai file copiati
            removeQuarantine(target);
        }
    }

    static boolean needsExecute(String rel) {
        // Executables are the bundled runtime's bin files and jspawnhelper, Mac bundle binaries,
        // the Sys/MacOsX and Sys/Linux trees, and the Unix launchers. The bit is granted to all
        // users because ownerOnly is false.
        return rel.startsWith("Bin/jre/") && (rel.contains("/bin/") || rel.endsWith("/jspawnhelper"))
                || rel.contains(".app/Contents/MacOS/")
                || rel.startsWith("Sys/MacOsX/") || rel.startsWith("Sys/Linux/")
                || rel.equals("start.sh") || rel.equals("start.command");
    }

    /**
     * Sostituisce la riga {@code language=...} (la aggiunge se manca) senza
     * toccare il resto; il file è letto e scritto in ISO-8859-1.
     */
    static void setLanguage(Path init, Lang lang) throws IOException {
        var text = Files.exists(init) ? Files.readString(init, StandardCharsets.ISO_8859_1) : "";
        var line = "language=" + lang.code;
        // The test is true only when some line starts with "language=". replaceFirst then changes
        // only that line's value and stops before CR or LF, so CRLF endings survive. For example,
        // "a=1\nlanguage=it\n" with de becomes "a=1\nlanguage=de\n", and "a=1" becomes
        // "a=1\nlanguage=de\n". A line such as "Language=" in another case is not recognised and a
        // new line is appended.
        text = text.matches("(?s)(.*\\n)?language=.*")
                ? text.replaceFirst("(?m)^language=[^\\r\\n]*", line)
                : text + (text.isEmpty() || text.endsWith("\n") ? "" : "\n") + line + "\n";
        Files.writeString(init, text, StandardCharsets.ISO_8859_1);
    }

    /**
     * Toglie l'attributo {@code com.apple.quarantine} da tutta la cartella
     * installata.
     */
    private static void removeQuarantine(Path target) {
        try {
            // The call waits for xattr to finish but ignores its exit status and output. A missing
            // xattr is only reported and does not fail the install.
            new ProcessBuilder("/usr/bin/xattr", "-dr", "com.apple.quarantine", target.toString())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start().waitFor();
        } catch (IOException xattrMissing) {
            System.err.println("xattr: " + xattrMissing);
        } catch (InterruptedException ignore) {
            // Restores the interrupt flag so that a caller can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Lo script che avvia il programma su questo sistema.
     */
    String startScript() {
        // These names must match the launchers that skip keeps for each system, or
        // prepareStartScript writes a new one.
        return switch (os) {
            case Windows ->
                "start.bat";
            case MacOsX ->
                "start.command";
            case Linux ->
                "start.sh";
        };
    }

    private void prepareStartScript(Path target) throws IOException {
        var script = target.resolve(startScript());
        // The token forwards all script arguments, and finding it in an existing script is also
        // how repeated updates avoid appending it twice.
        String args = os == Os.Windows ? "%*" : "\"$@\"";
        if (!Files.exists(script)) {
            // For example, on ARM Linux this is Bin/jre/Linux/arm/bin/java, and on Windows it
            // becomes backslashed with ".exe" added. The generated script first changes to its own
            // folder so that the relative paths resolve.
            var java = "Bin/jre/" + os + "/" + arch + "/bin/java";
            Files.writeString(script, os == Os.Windows
                    ? "@echo off\r\ncd /d \"%~dp0\"\r\n\"" + java.replace('/', '\\') + ".exe\" -jar \""
                    + jarName + "\" " + args + "\r\n"
                    : "#!/bin/bash\ncd \"$(dirname \"$0\")\"\n\"" + java + "\" -jar \"" + jarName + "\" " + args + "\n");
        } else if (!Files.readString(script, StandardCharsets.ISO_8859_1).contains(args)) {
            // aggiunge il passaggio degli argomenti alla riga con -cp o -jar
            var text = Files.readString(script, StandardCharsets.ISO_8859_1);
            // Only the first line with -cp or -jar between blanks gets the token. If no line
            // matches, the text is written back unchanged. quoteReplacement is needed because "$@"
            // would otherwise be read as a group reference. ISO-8859-1 maps every byte to one
            // char, so the other bytes are written back unchanged.
            Files.writeString(script,
                    text.replaceFirst("(?m)^(.*[ \t](?:-cp|-jar)[ \t][^\r\n]*)",
                            "$1 " + java.util.regex.Matcher.quoteReplacement(args)),
                    StandardCharsets.ISO_8859_1);
        }
        script.toFile().setExecutable(true, false);
    }

    /**
     * Avvia il programma installato.
     */
    void launch(Path target) throws IOException {
        // The script runs through cmd.exe or bash from the install folder, so it does not depend
        // on its execute bit. The call does not wait, and output is discarded, so the program
        // keeps running after the installer exits.
        var command = new ArrayList<>(os == Os.Windows ? List.of("cmd.exe", "/c") : List.of("/bin/bash"));
        command.add(startScript());
        command.addAll(arguments);
        new ProcessBuilder(command).directory(target.toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    /**
     * Disegna la slide in scala, centrata nel riquadro.
     */
    private static final class Slide extends JComponent {

        /**
         * Null until the first slide is read; show(null) also clears the picture.
         */
        private BufferedImage image;

        Slide() {
            // A 4:3 preferred area that pack uses to size the left column.
            setPreferredSize(new Dimension(520, 390));
        }

        void show(BufferedImage image) {
            this.image = image;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            if (image == null) {
                return;
            }
            // Si riduce a metà a gradini e solo il passo finale porta alla
            // dimensione del riquadro, per non perdere qualità
            double scale = Math.min((double) getWidth() / image.getWidth(),
                    (double) getHeight() / image.getHeight());
            int width = (int) (image.getWidth() * scale);
            int height = (int) (image.getHeight() * scale);
            var g = (Graphics2D) graphics;
            // Measured in device pixels, so on a display scaled by 2 the halving stops earlier and
            // keeps more detail. For example, a 2000-pixel image drawn at 520 with scale 1 is
            // halved once to 1000 and then drawn at 520. With scale 2 the target is 1040, so it is
            // not halved at all.
            double finalWidth = width * g.getTransform().getScaleX();
            var pyramid = image;
            while (pyramid.getWidth() / 2 >= finalWidth) {
                pyramid = half(pyramid);
            }
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(pyramid, (getWidth() - width) / 2, (getHeight() - height) / 2,
                    width, height, null);
        }

        private static BufferedImage half(BufferedImage source) {
            // Integer halving drops an odd last pixel, and TYPE_INT_RGB has no alpha channel.
            var smaller = new BufferedImage(source.getWidth() / 2, source.getHeight() / 2,
                    BufferedImage.TYPE_INT_RGB);
            var g = smaller.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, smaller.getWidth(), smaller.getHeight(), null);
            g.dispose();
            return smaller;
        }
    }

    /**
     * La finestra, in due colonne: a sinistra la slide con la didascalia, a
     * destra lingua, informazioni, cartella e bottoni. Le slide scorrono ogni
     * 5 secondi.
     */
    final class Window {

        /**
         * Exposed so that main can show the frame once construction has finished.
         */
        final JFrame frame = new JFrame();
        private final Slide slide = new Slide();
        private final JTextArea caption = area(3);
        private final JTextArea info = area(7);
        private final JComboBox<Lang> language = new JComboBox<>();
        private final JLabel languageLabel = new JLabel();
        private final JLabel pathLabel = new JLabel();
        private final JTextField path = new JTextField(defaultTarget().toString(), 22);
        private final JButton replay = new JButton();
        private final JButton skip = new JButton();
        private final JButton browse = new JButton();
        private final JButton install = new JButton();
        private final JButton exit = new JButton();
        private final JProgressBar bar = new JProgressBar(0, 100);
        private final List<Path> images = new ArrayList<>();
        /**
         * Fires on the event thread every 5000 ms. index + 1 wraps in showImage, so the slides
         * loop.
         */
        private final javax.swing.Timer timer = new javax.swing.Timer(5000, e -> showImage(this.index + 1));
        private Map<String, String> text;
        /**
         * -1 means no slide has been shown yet, and showCaption relies on it.
         */
        private int index = -1;
        /**
         * Set only after a successful install. From then on close launches this folder before
         * exiting.
         */
        private Path installed;
        /**
         * While true, closing the window is ignored so the copy cannot be cut short.
         */
        private boolean busy;

        Window() throws IOException {
            // Slides are non-hidden bmp, png or jpg files, matched ignoring case, shown in name
            // order. A missing presentation folder throws, and main then reports the error and
            // exits.
            try (var files = Files.list(presentation)) {
                files.filter(p -> p.getFileName().toString().matches("(?i)[^.].*\\.(bmp|png|jpg)"))
                        .sorted().forEach(images::add);
            }
            // a sinistra la slide e, sotto, la sua didascalia
            var show = new JPanel(new BorderLayout(0, 8));
            show.add(slide, BorderLayout.CENTER);
            show.add(caption, BorderLayout.SOUTH);
            // a destra il resto
            var box = new JPanel(new GridBagLayout());
            var line = new GridBagConstraints();
            line.gridx = 0;
            line.weightx = 1;
            line.fill = GridBagConstraints.HORIZONTAL;
            line.insets = new Insets(3, 0, 3, 0);
            var runs = new JPanel(new GridLayout(1, 2, 6, 0));
            runs.add(replay);
            runs.add(skip);
            box.add(runs, line);
            box.add(languageLabel, line);
            box.add(language, line);
            line.weighty = 1;
            line.fill = GridBagConstraints.BOTH;
            box.add(info, line);
            line.weighty = 0;
            line.fill = GridBagConstraints.HORIZONTAL;
            box.add(pathLabel, line);
            var where = new JPanel(new BorderLayout(6, 0));
            where.add(path, BorderLayout.CENTER);
            where.add(browse, BorderLayout.EAST);
            box.add(where, line);
            box.add(bar, line);
            box.add(install, line);
            box.add(exit, line);
            var main = new JPanel(new BorderLayout(12, 0));
            main.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            main.add(show, BorderLayout.CENTER);
            main.add(box, BorderLayout.EAST);

            var list = languages();
            list.forEach(language::addItem);
            // The selection is set before the listener is added, so no applyLanguage runs while
            // text is still null.
            language.setSelectedItem(initialLanguage(list));
            language.addActionListener(e -> applyLanguage());
            replay.addActionListener(e -> restartSlides());
            skip.addActionListener(e -> timer.stop());
            browse.addActionListener(e -> chooseFolder());
            install.addActionListener(e -> startInstall());
            exit.addActionListener(e -> close());
            frame.setContentPane(main);
            // Closing the window exits without launching, even after a successful install, unlike
            // the exit button.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosing(java.awt.event.WindowEvent e) {
                    if (!busy) {
                        System.exit(0);
                    }
                }
            });
            // Texts are applied before pack so that labels are sized with their real words.
            // applySize needs the packed size, and centring needs the final size.
            applyLanguage();
            frame.pack();
            applySize();
            frame.setLocationRelativeTo(null);
            showImage(0);
            timer.start();
        }

        /**
         * Usa le dimensioni del cfg.txt, se indicate, al posto di quelle
         * calcolate, senza superare lo spazio del desktop; il minimo non supera
         * la misura calcolata.
         */
        private void applySize() {
            // For example, with a natural size of 900x600, WINDOW_WIDTH=1200 and a 1920x1040
            // desktop, the size becomes 1200x600 and the minimum 900x600. With WINDOW_WIDTH=700,
            // both width and minimum width are 700.
            var natural = frame.getSize();
            Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            var maxWidth = Math.min(windowWidth > 0 ? windowWidth : natural.width, bounds.width);
            var maxHeight = Math.min(windowHeight > 0 ? windowHeight : natural.height, bounds.height);
            frame.setMinimumSize(new Dimension(Math.min(maxWidth, natural.width), Math.min(maxHeight, natural.height)));
            frame.setSize(maxWidth, maxHeight);
            frame.validate();
        }

        /**
         * Vero se lo schermo è in scala, molto largo o se il riquadro della
         * slide è ampio.
         */
        private boolean highResolution() {
            var configuration = frame.getGraphicsConfiguration();
            // Any scaled display counts, as does an unscaled one 2000 pixels or wider, or a slide
            // laid out wider than 400 pixels.
            double scale = configuration.getDefaultTransform().getScaleX();
            return scale > 1 || configuration.getBounds().width * scale >= 2000
                    || slide.getWidth() > 400;
        }

        /**
         * Ad alta risoluzione usa la versione in {@code HDPI/}, se c'è;
         * altrimenti resta la normale.
         */
        private Path imageFile(Path normal) throws IOException {
            if (!highResolution()) {
                return normal;
            }
            // The high-resolution copy is looked up by the same file name, ignoring case, in HDPI
            // under the presentation folder.
            Path hdpi = resolve(presentation, "HDPI/" + normal.getFileName());
            return Files.exists(hdpi) ? hdpi : normal;
        }

        private JTextArea area(int lines) {
            // Read-only, non-focusable and transparent, with the label font and word wrapping, so
            // it reads like a multi-line label.
            var area = new JTextArea(lines, 24);
            area.setEditable(false);
            area.setFocusable(false);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setOpaque(false);
            area.setFont(UIManager.getFont("Label.font"));
            return area;
        }

        private String t(String key) {
            // A missing key shows the key itself, which makes an absent translation visible.
            return text.getOrDefault(key, key);
        }

        private void applyLanguage() {
            text = texts((Lang) language.getSelectedItem());
            frame.setTitle(t("ID_INSTALL_L1") + " " + version);
            replay.setText(t("ID_PLAY"));
            skip.setText(t("ID_SKIP_INTRO"));
            languageLabel.setText(t("ID_LABEL_LANGUAGE"));
            pathLabel.setText(t("ID_LABEL_PATH"));
            browse.setText(t("ID_BROWSE"));
            install.setText(t("ID_INSTALL_L1"));
            // dopo l'installazione il bottone avvia il programma
            exit.setText(t(installed != null ? "ID_RUNL1" : "ID_EXIT"));
            showInfo(installed != null ? t("ID_OK") : "");
            showCaption();
        }

        /**
         * Informazioni su sistema e prodotto
         *
         * @param line riga di stato aggiunta in fondo; vuota per nessuna
         */
        private void showInfo(String line) {
            // Layout: system heading, OS name, version and architecture, Java version, then
            // product heading, product and version, and optionally a status paragraph.
            info.setText(t("ID_SYS") + "\n - " + System.getProperty("os.name") + " "
                    + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")"
                    + "\n - Java " + System.getProperty("java.version")
                    + "\n\n" + t("ID_INFO") + "\n - " + product + " ver. " + version
                    + (line.isEmpty() ? "" : "\n\n" + line));
        }

        private void restartSlides() {
            // timer.restart also resumes the slides after the skip button has stopped them.
            index = -1;
            showImage(0);
            timer.restart();
        }

        private void showImage(int next) {
            if (images.isEmpty()) {
                return;
            }
            // The modulo wraps: with three slides, next 3 shows slide 0. A read failure keeps the
            // previous picture but still moves the caption. ImageIO.read returns null for an
            // unsupported format, which leaves the slide blank.
            index = next % images.size();
            try {
                slide.show(ImageIO.read(imageFile(images.get(index)).toFile()));
            } catch (IOException unreadable) {
                System.err.println("Immagine non leggibile: " + unreadable);
            }
            showCaption();
        }

        private void showCaption() {
            if (index >= 0) {
                // The caption key is the slide's plain file name with extension, such as 01.png,
                // never the HDPI one. A missing caption shows nothing rather than the key.
                caption.setText(text.getOrDefault(images.get(index).getFileName().toString(), ""));
            }
        }

        private void chooseFolder() {
            var chooser = new JFileChooser();
            chooser.setDialogTitle(t("ID_SELDIR_TITLE"));
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Starts the chooser at the nearest existing ancestor of the typed path. When none
            // exists, null is passed and the chooser uses its default folder.
            var current = new File(path.getText()).getAbsoluteFile();
            while (current != null && !current.isDirectory()) {
                current = current.getParentFile();
            }
            chooser.setCurrentDirectory(current);
            if (chooser.showDialog(frame, t("ID_BROWSE")) == JFileChooser.APPROVE_OPTION) {
                Path chosen = chooser.getSelectedFile().toPath();
                var name = chosen.getFileName();
                // The program folder is appended unless the chosen folder already has that name,
                // ignoring case. A root has no file name, so choosing D:\Apps gives D:\Apps
                // followed by the program folder.
                if (name == null || !name.toString().equalsIgnoreCase(dirName)) {
                    chosen = chosen.resolve(dirName);
                }
                path.setText(chosen.toString());
            }
        }

        private void setBusy(boolean busy) {
            this.busy = busy;
            // Replay and skip stay enabled so the slides can still be controlled during the copy.
            for (var c : new JComponent[]{language, path, browse, install, exit}) {
                c.setEnabled(!busy);
            }
        }

        private void error(String message) {
            JOptionPane.showMessageDialog(frame, message, frame.getTitle(), JOptionPane.ERROR_MESSAGE);
        }

        private void startInstall() {
            Path target;
            try {
                var typed = path.getText().trim();
                // Path.of may throw InvalidPathException for characters the platform rejects, and
                // this is reported as an install error below.
                target = typed.isEmpty() ? null : Path.of(typed).toAbsolutePath().normalize();
                if (target == null || !isValidTarget(target)) {
                    error(t("MSG_BADDIR"));
                    return;
                }
                Path exists = target;
                // Writability and free space are checked on the nearest folder that already
                // exists, since the target itself may not exist yet.
                while (exists != null && !Files.exists(exists)) {
                    exists = exists.getParent();
                }
                if (exists == null || !Files.isWritable(exists)) {
                    error(t("MSG_BADDIR"));
                    return;
                }
                // Compares against the full size to copy, walking the source again, and ignores
                // files already present or kept as user data.
                if (exists.toFile().getUsableSpace() < sizeToCopy()) {
                    error(t("MSG_SPACE"));
                    return;
                }
            } catch (IOException | InvalidPathException invalid) {
                error(t("MSG_ERROR") + "\n" + invalid);
                return;
            }
            if (isInstalled(target) && JOptionPane.showConfirmDialog(frame, t("MSG_UPDATE"),
                    frame.getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            var lang = (Lang) language.getSelectedItem();
            setBusy(true);
            bar.setValue(0);
            bar.setStringPainted(true);
            showInfo(t("ID_WAIT"));
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws IOException {
                    // The progress callback runs on the worker thread, so each value is passed to
                    // the event thread before it touches the bar.
                    install(target, lang, p -> SwingUtilities.invokeLater(() -> bar.setValue(p)));
                    return null;
                }

                @Override
                protected void done() {
                    // done runs on the event thread. Controls are re-enabled first so that the
                    // user can retry after an error.
                    setBusy(false);
                    try {
                        get(); // rilancia l'eventuale errore dentro un'ExecutionException
                    } catch (InterruptedException | ExecutionException failure) {
                        // An ExecutionException wraps the exception thrown in doInBackground, and
                        // the wrapped cause is what gets shown.
                        Throwable reason = failure.getCause() == null ? failure : failure.getCause();
                        showInfo("");
                        error(t("MSG_ERROR") + "\n" + reason);
                        return;
                    }
                    installed = target;
                    for (var c : new JComponent[]{path, browse, install}) {
                        c.setEnabled(false);
                    }
                    exit.setText(t("ID_RUNL1"));
                    showInfo(t("ID_OK"));
                    // Launches and exits at once. The success state stays visible only if the
                    // launch fails.
                    close();
                }
            }.execute();
        }

        private void close() {
            // On a launch failure the error is shown and the window stays open, so exit can be
            // pressed again.
            if (installed != null) {
                try {
                    launch(installed);
                } catch (IOException startFailed) {
                    error(startFailed.toString());
                    return;
                }
            }
            System.exit(0);
        }
    }

    /**
     * Senza argomenti mostra la finestra; con
     * {@code --install <cartella> [codice lingua]} installa senza finestra.
     */
    public static void main(String[] args) throws Exception {
        // The location of the code source is the jar, so its parent is the folder expected to hold
        // cfg.txt.
        var self = Path.of(Installer.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI()).toAbsolutePath();
        var installer = new Installer(self.getParent());
        // Usage is --install, a folder and an optional language code. An unknown or missing code
        // keeps the language initialLanguage chooses.
        if (args.length >= 2 && args[0].equals("--install")) {
            var lang = installer.initialLanguage(installer.languages());
            // la si prende per il suo codice ("it", "en", ...)
            for (var candidate : installer.languages()) {
                if (args.length > 2 && candidate.code.equals(args[2])) {
                    lang = candidate;
                }
            }
            // This path has no update prompt and no free-space check: an existing install is
            // updated silently, keeping user data, and errors end main with an exception.
            var target = Path.of(args[1]).toAbsolutePath().normalize();
            if (!installer.isValidTarget(target)) {
                throw new IllegalArgumentException("Cartella non valida: " + target);
            }
            installer.install(target, lang, p -> {
            });
            System.out.println("Installato in " + target);
            return;
        }
        // All Swing work, including the look and feel, runs on the event thread. The system style
        // is used except on Linux.
        SwingUtilities.invokeLater(() -> {
            try {
                // lo stile del sistema, tranne su Linux dove resta quello di Swing
                if (installer.os != Os.Linux) {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
                if (!Files.isDirectory(installer.source)) {
                    throw new IOException("Cartella non trovata / folder not found: " + installer.source);
                }
                installer.new Window().frame.setVisible(true);
            } catch (Exception failure) {
                // Any failure while building the window is shown in a dialog, and the process
                // exits with status 1.
                JOptionPane.showMessageDialog(null, failure.toString(), "Installer", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
        });
    }
}
