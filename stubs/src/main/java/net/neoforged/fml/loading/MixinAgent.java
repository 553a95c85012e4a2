// Stand-in for NeoForge's mod loading (NeoForge's loader cannot be had here), first half: a java
// agent that, before any game class loads, starts the real Mixin library, adds the mixin configs
// that each META-INF/neoforge.mods.toml on the class path names, and weaves every class that loads.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {

    /** Libraries, which no mixin targets. */
    private static final Pattern LIBRARIES = Pattern.compile("(java|javax|jdk|sun|com/sun|org/spongepowered|org/objectweb"
            + "|com/google|org/slf4j|org/junit|org/apache|org/opentest4j|org/apiguardian|org/joml|org/jetbrains|net/jodah"
            + "|com/electronwill|net/neoforged/bus)/");

    private MixinAgent() {}

    public static void premain(String args, Instrumentation instrumentation) throws IOException {
        MixinBootstrap.init();
        for (Config modsToml : modsTomls().values()) {
            for (Config mixins : modsToml.<List<Config>>getOrElse("mixins", List.of())) {
                Mixins.addConfiguration(mixins.get("config"));
            }
        }
        MixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinService.transformerFactory.createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || name == null || LIBRARIES.matcher(name).lookingAt()) return null;
                try {
                    return transformer.transformClass(MixinEnvironment.getCurrentEnvironment(), name.replace('/', '.'), bytes);
                } catch (Throwable t) {
                    // The JVM drops a transformer's exception and loads the class unwoven; a class
                    // file it cannot read makes the load fail instead.
                    System.err.println("[mixin] weaving " + name + " failed");
                    t.printStackTrace();
                    return new byte[1];
                }
            }
        });
    }

    /** Every META-INF/neoforge.mods.toml on the class path, read, by where it was found. */
    static Map<URL, Config> modsTomls() throws IOException {
        Map<URL, Config> found = new LinkedHashMap<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                found.put(url, new TomlParser().parse(reader));
            }
        }
        return found;
    }
}
