// Part of the stand-in host (Fabric Loader can't be had here): the class loader that plays the
// loader's own. It defines the classes of the build's folders (the game's stand-ins, the mod, the
// tests) from their bytes passed through the Mixin transformer, so the mod's mixins are applied as
// the game loads; the libraries' jars stay with the parent. Also usable as the JVM's system class
// loader (-Djava.system.class.loader), as the tests start it.
package standin.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GameClassLoader extends ClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    /** Each build folder's domain, so that a class's code source is its folder, as in a jar's. */
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    public GameClassLoader(ClassLoader parent) {
        super("game", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                String path = name.replace('.', '/') + ".class";
                URL url = name.startsWith("java.") || name.startsWith("standin.mixin.") ? null : getParent().getResource(path);
                // Classes in jars and the host's own Mixin service stay with the parent.
                if (url == null || !url.getProtocol().equals("file")) return super.loadClass(name, resolve);
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = MixinHost.start(this).transformClassBytes(name, name, in.readAllBytes());
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                type = defineClass(name, bytes, 0, bytes.length, domain(url, path));
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    private ProtectionDomain domain(URL url, String path) {
        String folder = url.toString().substring(0, url.toString().length() - path.length());
        return domains.computeIfAbsent(folder, f -> {
            try {
                return new ProtectionDomain(new CodeSource(new URL(f), (CodeSigner[]) null), null, this, null);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(f, e);
            }
        });
    }
}
