// Stand-in for Iris's ShaderPack: a pack's shaders directory, its options, and its programs compiled with GL
// on first use, custom uniforms set from shaders.properties (uniform.float.<name>=<value>).
package net.irisshaders.iris.shaderpack;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.lwjgl.opengl.GL20;

public class ShaderPack {
    private final Path root;
    private final Properties properties = new Properties();
    private final Map<String, Integer> programs = new HashMap<>();

    /**
     * The option changes, environment defines and zip flag are ignored here; Iris applies the
     * changed options to the pack's sources and can read zipped packs.
     */
    public ShaderPack(Path root, Map<String, String> changedConfigs, ImmutableList<?> environmentDefines, boolean isZip) throws IOException {
        this.root = root;
        Path file = root.resolve("shaders.properties");
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
    }

    /** The linked program of name.vsh and name.fsh, or 0 when the pack has none. */
    public int program(String name) {
        return programs.computeIfAbsent(name, n -> {
            try {
                Path vertex = root.resolve(n + ".vsh"), fragment = root.resolve(n + ".fsh");
                if (!Files.isRegularFile(vertex) || !Files.isRegularFile(fragment)) return 0;
                int program = GL20.glCreateProgram();
                GL20.glAttachShader(program, shader(GL20.GL_VERTEX_SHADER, Files.readString(vertex)));
                GL20.glAttachShader(program, shader(GL20.GL_FRAGMENT_SHADER, Files.readString(fragment)));
                GL20.glLinkProgram(program);
                if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
                GL20.glUseProgram(program);
                for (String key : properties.stringPropertyNames()) {
                    int location = key.startsWith("uniform.float.") ? GL20.glGetUniformLocation(program, key.substring(14)) : -1;
                    // Each value is parsed once as a constant float and set right after linking;
                    // Iris evaluates custom uniform values as expressions every frame.
                    if (location >= 0) GL20.glUniform1f(location, Float.parseFloat(properties.getProperty(key).trim()));
                }
                GL20.glUseProgram(0);
                return program;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static int shader(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
        return shader;
    }

    public void delete() {
        programs.values().forEach(GL20::glDeleteProgram);
        programs.clear();
    }
}
