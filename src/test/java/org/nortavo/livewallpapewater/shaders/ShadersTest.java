/*
 * For each of twelve shader classes, writes its vertex and fragment source to temporary files, has
 * glslangValidator link them and print the program's active names, and checks two things. The
 * validator must exit with 0, and every name GLRecorder collected while that shader was
 * constructed must appear in the report. GLRecorder.names is cleared before each construction, so
 * it holds only that shader's lookups. The validator's output is put in the failure message, so a
 * failing shader shows its compile or link errors.
 */
package org.nortavo.livewallpapewater.shaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.nortavo.livewallpaperwatervr.GLRecorder;
import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.DummyShader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every shader the renderer creates, checked by Debian's glslangValidator as GLSL ES 1.00: the two
 * stages link, and each uniform and attribute the shader looks up is active in the program.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GLRecorder.GLES.class)
public class ShadersTest {
    /**
     * Files made here are deleted after the test, so each run starts with an empty folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyShaderLinksAsGlslEs100AndUsesEveryNameItLooksUp() throws Exception {
        for (Class<? extends BaseShader> type : Arrays.asList(DummyShader.class, DummyColoredShader.class,
                CloudsShader.class, CloudsDayShader.class, TerrainFogShader2.class, TerrainFogShaderAT2.class,
                MaskedFogShader.class, LanternShader.class, PierShader.class, WaterShader2.class,
                VertexVignetteShader.class, VertexVignetteTexturedShader.class)) {
            GLRecorder.names.clear();
            BaseShader shader = type.getDeclaredConstructor().newInstance();
            File vertex = stage(shader, "vertexShaderCode", ".vert");
            File fragment = stage(shader, "fragmentShaderCode", ".frag");

            // The -l option links the two stages into one program and -q prints its reflection
            // data; the stage of each file comes from its .vert or .frag extension.
            Process validator = new ProcessBuilder("glslangValidator", "-l", "-q", vertex.getPath(),
                    fragment.getPath()).redirectErrorStream(true).start();
            // The output is read to its end before waitFor, so the validator cannot stall on a
            // full output pipe.
            String report = new String(validator.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(type.getSimpleName() + "\n" + report, 0, validator.waitFor());
            for (String name : GLRecorder.names) {
                // The leading newline and trailing colon match only a report line that starts with
                // exactly this name, so a longer name that merely contains it does not count.
                assertTrue(type.getSimpleName() + " does not use " + name, report.contains("\n" + name + ":"));
            }
        }
    }

    private File stage(BaseShader shader, String field, String extension) throws Exception {
        // Named after the shader class with the stage's extension; each class is listed once, so
        // newFile never meets an existing file.
        File file = folder.newFile(shader.getClass().getSimpleName() + extension);
        // Reads the field reflectively, so it works even if the field is not public.
        String code = ReflectionHelpers.getField(shader, field);
        // The version line goes first, as GLSL requires, so glslangValidator checks the source as
        // GLSL ES 1.00.
        Files.write(file.toPath(), ("#version 100\n" + code).getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
