/*
 * Four tasks are set up where a and d have no file, b is newer than c, and the fraction is 0.5.
 * The generator runs the missing tasks first, then half of the two existing ones, oldest first.
 * The test shows that d failing does not stop c but makes the whole run return false.
 */
package de.elbelio.tourenplaner.tools.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A generator makes the missing files and renews only the oldest share of the existing ones. */
class GeneratorTest {
	@TempDir
	File dir;

	@Test
	void missingFilesAlwaysOldestExistingByFraction() throws Exception {
		List<String> generated = new ArrayList<>();
		List<GenerationTask> tasks = new ArrayList<>();
		for (String name : new String[] {"a", "b", "c", "d"}) {
			tasks.add(new GenerationTask() {
				@Override
				boolean generate(String baseDir) {
					generated.add(name);
					// Only d reports failure.
					return !"d".equals(name);
				}

				@Override
				String getTargetFilename(String baseDir) {
					// The base dir ends with a separator, so the file is directly in the temp
					// folder.
					return baseDir + name;
				}

				@Override
				String getName() {
					return name;
				}
			});
		}
		Files.writeString(new File(dir, "b").toPath(), "");
		Files.writeString(new File(dir, "c").toPath(), "");
		new File(dir, "b").setLastModified(2000000000000L);
		// c is older than b, so c is the one renewed.
		new File(dir, "c").setLastModified(1000000000000L);
		Generator generator = new Generator(0, 0.5, new Generation(new Properties())) {
			@Override
			List<GenerationTask> getAllGenerationTasks() {
				return tasks;
			}

			@Override
			String getOutputBaseDir() {
				return dir.getPath() + File.separator;
			}
		};
		// the failing task d makes the run fail
		assertFalse(generator.run());
		// Missing files come first, in task order; b is left out.
		assertEquals(List.of("a", "d", "c"), generated);
	}
}
