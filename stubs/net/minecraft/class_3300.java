// Stand-in for the game's resource manager: resources are the class path's assets/<namespace>/<path>
// files, and each class path root holding assets/ is a pack; the game can't be had here.
package net.minecraft;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class class_3300 {
    private final ClassLoader loader;
    /** A pack for each class path root with an assets folder, made once, as the game makes its packs on a reload. */
    private final List<class_3262> packs;

    public class_3300(ClassLoader loader) {
        this.loader = loader;
        try {
            this.packs = Collections.list(loader.getResources("assets")).stream().map(class_3262::new).toList();
        } catch (IOException e) {
            throw new RuntimeException("Could not list the resource packs", e);
        }
    }

    /** The packs in the stack. */
    public Stream<class_3262> method_29213() {
        return packs.stream();
    }

    private static String assetPath(class_2960 id) {
        return "assets/" + id.toString().replaceFirst(":", "/");
    }

    public Optional<class_3298> method_14486(class_2960 id) {
        // Takes the class loader's first root that has this path, whereas in the game the pack
        // highest in the stack wins.
        URL url = loader.getResource(assetPath(id));
        return url == null ? Optional.empty() : Optional.of(new class_3298(url));
    }

    /** Every resource under assets/<namespace>/<startingPath>/ whose id passes the filter. */
    public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> filter) {
        Map<class_2960, class_3298> found = new TreeMap<>();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            for (URL root : Collections.list(roots)) {
                Path assets = toPath(root);
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path namespaceDir : namespaces.toList()) {
                        String namespace = namespaceDir.getFileName().toString().replace("/", "");
                        Path start = namespaceDir.resolve(startingPath);
                        if (!Files.isDirectory(start)) continue;
                        try (Stream<Path> files = Files.walk(start)) {
                            for (Path file : files.filter(Files::isRegularFile).toList()) {
                                String path = namespaceDir.relativize(file).toString().replace('\\', '/');
                                class_2960 id = class_2960.method_12829(namespace + ":" + path);
                                // putIfAbsent keeps the first root's file for an id, whereas the
                                // game lets a higher pack's file replace a lower one's.
                                if (id != null && filter.test(id)) found.putIfAbsent(id, new class_3298(file.toUri().toURL()));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new RuntimeException("Could not list resources under " + startingPath, e);
        }
        return found;
    }

    private static Path toPath(URL url) throws IOException, URISyntaxException {
        URI uri = url.toURI();
        if ("jar".equals(uri.getScheme())) {
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(uri);
            }
            return fs.provider().getPath(uri);
        }
        return Path.of(uri);
    }
}
