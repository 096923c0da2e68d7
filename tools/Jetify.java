/*
 * Rewrites each AAR path given as an argument to androidx classes with Jetifier's default config,
 * writing to a side file and then moving it over the original.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

/** Rewrites each AAR named in args from the old support library to androidx, in place. */
public class Jetify {
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        for (String aar : args) {
            // The output is a sibling file, so lib.aar is first written to lib.aar.jetified.
            File in = new File(aar), out = new File(aar + ".jetified");
            processor.transform2(Collections.singleton(new FileMapping(in, out)), true, false);
            // Replacing the input with the output is what makes the rewrite happen in place.
            Files.move(out.toPath(), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
