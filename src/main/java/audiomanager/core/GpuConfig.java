package audiomanager.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide GPU detection. A CUDA GPU counts as available when NVIDIA's
 * {@code nvidia-smi -L} exits with 0 and lists a GPU; anything else, the tool
 * missing included, counts as no GPU.
 */
public final class GpuConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(GpuConfig.class);

    /** Singleton — shared across the entire JVM. */
    private static final GpuConfig INSTANCE = new GpuConfig();

    /** What the last {@link #detectGpu()} found. */
    private volatile boolean gpuAvailable = false;

    private GpuConfig() { }

    public static GpuConfig getInstance() {
        return INSTANCE;
    }

    /** Looks for a CUDA GPU now and remembers the answer. */
    public void detectGpu() {
        boolean found;
        try {
            Process process = new ProcessBuilder("nvidia-smi", "-L").redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            found = process.waitFor() == 0 && output.lines().anyMatch(line -> line.startsWith("GPU "));
        } catch (IOException e) {
            found = false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            found = false;
        }
        gpuAvailable = found;
        LOGGER.debug("GPU detection: {}", found ? "CUDA GPU available" : "no GPU");
    }

    /** Whether the last detection found a GPU. */
    public boolean isGpuAvailable() {
        return gpuAvailable;
    }
}
