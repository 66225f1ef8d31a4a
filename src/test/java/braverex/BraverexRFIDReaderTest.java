package braverex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the reader and its wrapper over the stand-in driver, with target/ as working directory.
 */
public class BraverexRFIDReaderTest
{
	private static final File card 		= new File("card.mfd");
	private static final File dll 		= new File("BraverexRFIDWrapper.dll");
	private static final byte[] keyA 	= { 1, 2, 3, 4, 5, 6 };

	private static BraverexRFIDReader reader;

	@BeforeClass
	public static void installDriver()
	{
		// A copy left by an earlier build would be kept, so it goes first, and so does a card left there
		dll.delete();
		card.delete();
		reader = BraverexRFIDReader.getInstance();
	}

	@After
	public void takeCardAway()
	{
		card.delete();
	}

	/**
	 * Put a card with this UID on the reader
	 * 
	 * @return the card's dump
	 */
	private static byte[] putCard(int... uid) throws Exception
	{
		// Bytes 0..3 hold the UID. Key A fills bytes 48..53, the first six bytes of block 3. Block
		// 1 is bytes 16..31, so reading it returns the 42.
		byte[] dump = new byte[1024];
		for (int i = 0; i < 4; i++)
		{
			dump[i] = (byte) uid[i];
		}
		dump[5] = 8;
		dump[16] = 42;
		System.arraycopy(keyA, 0, dump, 48, keyA.length);
		Files.write(card.toPath(), dump);
		return dump;
	}

	@Test
	public void installsBundledDriver() throws Exception
	{
		try (InputStream bundled = getClass().getResourceAsStream("/dlls/BraverexRFIDWrapper.dll"))
		{
			assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(dll.toPath()));
		}
		// Not bundled, so not written
		assertFalse(new File("PFXRFID.DLL").exists());
	}

	@Test
	public void keepsDriverAlreadyThere() throws Exception
	{
		File dir = Files.createTempDirectory("braverex").toFile();
		File existing = new File(dir, dll.getName());
		dir.deleteOnExit();
		existing.deleteOnExit();
		// One extra zero byte makes this file differ from the bundled copy, so an overwrite would
		// show.
		byte[] kept = Arrays.copyOf(Files.readAllBytes(dll.toPath()), (int) dll.length() + 1);
		Files.write(existing.toPath(), kept);
		// The example, run in that directory, installs the driver and loads the file it finds there
		Process example = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			new File("classes").getAbsolutePath(), new File("../example/ReaderExample.java").getAbsolutePath())
			.directory(dir).start();
		// Closing its input makes the example's System.in.read return, so it exits.
		example.getOutputStream().close();
		assertEquals(0, example.waitFor());
		assertArrayEquals(kept, Files.readAllBytes(existing.toPath()));
	}

	@Test
	public void reportsEachCardUntilStopped() throws Exception
	{
		BlockingQueue<Object> uids = new LinkedBlockingQueue<>();
		BlockingQueue<Thread> pollers = new LinkedBlockingQueue<>();
		reader.addChangeListener(e ->
		{
			uids.add(e.getSource());
			pollers.add(Thread.currentThread());
			// A slow listener keeps its thread inside the poll
			try
			{
				Thread.sleep(300);
			}
			catch (InterruptedException ex)
			{
				throw new IllegalStateException(ex);
			}
		});
		reader.startReading();
		reader.startReading();
		assertNull(uids.poll(1500, TimeUnit.MILLISECONDS));

		putCard(4, 0xAB, 0x12, 0x34);
		// UID bytes come back signed: 0xAB is -85, 0x12 is 18 and 0x34 is 52.
		assertEquals("4 -85 18 52", uids.poll(3, TimeUnit.SECONDS));
		// The thread replaced mid-poll has closed the reader before the new one opens it
		Thread replaced = pollers.take();
		reader.startReading();
		assertFalse(replaced.isAlive());
		putCard(1, 2, 3, 4);
		Object uid;
		// Reports of the first card may still be queued, so they are skipped.
		do
		{
			uid = uids.poll(3, TimeUnit.SECONDS);
		}
		while ("4 -85 18 52".equals(uid));
		assertEquals("1 2 3 4", uid);

		reader.stopReading();
		uids.clear();
		// No report arrives once reading has stopped.
		assertNull(uids.poll(1500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void readsAndWritesBlocksWithKeyA() throws Exception
	{
		byte[] dump = putCard(1, 2, 3, 4);
		BraverexRFIDWrapper wrapper = new BraverexRFIDWrapper();
		byte[] block = new byte[16];
		assertEquals(0, wrapper.openReader());
		assertEquals(0, wrapper.connectCard());
		assertEquals(8, wrapper.cardType());

		assertEquals(1, wrapper.authenticate(new byte[6]));
		// Reads keep failing with 1 until an authentication succeeds.
		assertEquals(1, wrapper.readBlock(1, block));
		assertEquals(0, wrapper.authenticate(keyA));
		assertEquals(0, wrapper.readBlock(1, block));
		assertArrayEquals(Arrays.copyOfRange(dump, 16, 32), block);
		// A 1024-byte card has 64 blocks of 16, numbered 0..63.
		assertEquals(1, wrapper.readBlock(64, block));

		block[0] = 7;
		assertEquals(0, wrapper.writeBlock(2, block));
		assertEquals(0, wrapper.disconnect());
		assertEquals(0, wrapper.connectCard());
		byte[] kept = new byte[16];
		// Reconnecting drops the authentication, so it must be repeated.
		assertEquals(1, wrapper.readBlock(2, kept));
		assertEquals(0, wrapper.authenticate(keyA));
		assertEquals(0, wrapper.readBlock(2, kept));
		assertArrayEquals(block, kept);
		assertEquals(0, wrapper.disconnect());
		assertEquals(0, wrapper.closeReader());
	}
}
