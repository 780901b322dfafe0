// Stand-in for the platform's temp-file cache (host program, not rebuilt): files kept in a local temp folder, handed out as file URLs.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class TempFileCache {
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Path dir = Files.createTempDirectory("tempfile");
            Path file = dir.resolve(Path.of(name).getFileName());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toUri().toString();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
