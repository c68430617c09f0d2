/*
 * Device stand-in: no USB IR link dongle or detector is attached to these machines, so this class
 * plays the dongle and hands every packet to a SimulatedDetector that keeps its memory in an image
 * file. The file's path is the system property microclip.image, else the environment variable
 * MICROCLIP_IMAGE, else microclip-image.bin in the working directory; a fresh image is written
 * when the file is missing or empty. A path that cannot be opened gives DeviceNotEnumerable, and
 * an image that another program holds locked gives DeviceBusy. Each packet is handled under a
 * lock on the file, so several programs can share one image in turn. The system property
 * microclip.timeouts, "after,count", plays a faltering infrared path: after the first "after"
 * memory reads and writes of a link, the next "count" of them time out.
 */
package com.raldavo.atmelUSB;

import com.raldavo.atmelUSB.exceptions.DeviceBusy;
import com.raldavo.atmelUSB.exceptions.DeviceNotEnumerable;
import com.raldavo.atmelUSB.exceptions.IOErrorOnRead;
import com.raldavo.atmelUSB.exceptions.IOErrorOnWrite;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class IRLinkDongle {
	public static final String IMAGE_PROPERTY = "microclip.image";
	public static final String IMAGE_ENVIRONMENT = "MICROCLIP_IMAGE";
	public static final String DEFAULT_IMAGE = "microclip-image.bin";
	public static final String TIMEOUTS_PROPERTY = "microclip.timeouts";

	private final FileChannel image;
	private final SimulatedDetector detector;

	public IRLinkDongle() throws DeviceNotEnumerable, DeviceBusy {
		String path = System.getProperty(IMAGE_PROPERTY, System.getenv().getOrDefault(IMAGE_ENVIRONMENT, DEFAULT_IMAGE));
		try {
			image = FileChannel.open(Paths.get(path), StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
		} catch (IOException | InvalidPathException e) {
			throw new DeviceNotEnumerable("Cannot open the detector memory image " + path);
		}
		boolean free = false;
		try (FileLock lock = image.tryLock()) {
			free = lock != null;
			if (free && image.size() == 0)
				SimulatedDetector.writeFreshImage(image, System.currentTimeMillis() / 1000);
		} catch (OverlappingFileLockException | IOException e) {
			// locked within this program, or not readable: either way not to be had now
		}
		if (!free) {
			try {
				image.close();
			} catch (IOException e) {
				// nothing more to release
			}
			throw new DeviceBusy("The detector memory image " + path + " is in use by another program");
		}
		String[] timeouts = System.getProperty(TIMEOUTS_PROPERTY, "0,0").split(",");
		detector = new SimulatedDetector(image, Integer.parseInt(timeouts[0].trim()), Integer.parseInt(timeouts[1].trim()));
	}

	/** Sends a command packet and returns the detector's reply packet. */
	public byte[] sendPacket(byte[] packet) throws IOErrorOnRead {
		try (FileLock lock = image.lock()) {
			return detector.command(packet);
		} catch (IOException e) {
			throw new IOErrorOnRead("Reading the detector memory image failed: " + e.getMessage());
		}
	}

	/** Sends a data packet and returns the detector's one-byte answer. */
	public byte[] sendData(byte[] packet) throws IOErrorOnWrite {
		try (FileLock lock = image.lock()) {
			return detector.data(packet);
		} catch (IOException e) {
			throw new IOErrorOnWrite("Writing the detector memory image failed: " + e.getMessage());
		}
	}
}
