/*
 * Copies the built JAD with its MIDlet-1 name replaced by another, starts the emulator on that
 * copy, and waits for the MIDlet to end.
 */
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LaunchRefusedTest {
	@Test
	public void aDifferentMidlet1EndsTheMidlet() throws Exception {
		File jad = File.createTempFile("other", ".jad");
		jad.deleteOnExit();
		String properties = new String(Files.readAllBytes(new File(Emulator.JAD).toPath()), "UTF-8");
		Files.write(jad.toPath(), properties.replace("MIDlet-1: BajaBuggy,", "MIDlet-1: OtherGame,").getBytes("UTF-8"));
		Emulator.start(jad.getPath());
		Emulator.waitFor(() -> GMIDlet.midlet != null && !Emulator.running());
	}
}
