/*
 * Drives a reader over a byte stream in both directions. Command methods build a frame from a
 * ReaderCommands template plus big-endian parameter bytes, writeBytesWithCrc or writeFrameWithCrc
 * append a CRC16, and sendCommand records the command byte, hands the frame to a lazily created
 * FrameDispatcherImpl and writes it to the OutputStream. Going the other way, parseResponse reads
 * the command code at index 1 and the status at index 2, and for a zero status picks one extract
 * method that decodes the payload into a CommandResponse. The parsers share one layout: a 16-bit
 * big-endian data length in bytes 3 and 4, with data from index 5. The ResponseParser used for
 * logging is static and set by each constructor, so all instances log through the parser passed
 * last.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventListener;
import java.util.List;

public class EmbiCoreApi
{

	/**
	 * Registry holding the listener given to the constructor; this class only adds to it.
	 */
	private ListenerRegistry protocol;
	private OutputStream outputStream;
	/**
	 * Created on the first sendCommand call rather than in the constructor, and reused for every
	 * later frame.
	 */
	private FrameDispatcherImpl commandLog;
	/**
	 * Grows by one entry, the byte at index 1 of the frame, each time sendCommand runs.
	 */
	private List<Byte> commandCodes;
	/**
	 * Static, so it is shared by every instance and replaced whenever another instance is
	 * constructed.
	 */
	private static ResponseParser logger;


	public EmbiCoreApi(OutputStream outputStream, EventListener listener, ResponseParser parseur)
	{
		this.protocol = new SingleThreadListenerRegistry();
		this.outputStream = outputStream;
		this.protocol.addListener(listener);
		this.commandCodes = new ArrayList<Byte>();
		// Writes the static field through an instance reference, so earlier instances also switch
		// to this parser.
		this.logger = parseur;
	}


	/**
	 * Converts the assembled byte list to an array and reuses the array path, so list-built frames
	 * get the same CRC and send handling as fixed frames.
	 */
	private void writeBytesWithCrc(Collection<Byte> bytesList) throws ReaderException
	{
		logger.parseCount("EmbiCoreAPI.writeWithCRC(Collection<Byte> bytesList)<DEB>");

		writeFrameWithCrc(ByteUtils2.toByteArray(bytesList));

		logger.parseCount("EmbiCoreAPI.writeWithCRC(Collection<Byte> bytesList)<FIN>");
	}


	/**
	 * True when the range [index, index + count) lies inside frame; negative index or count is
	 * rejected. Example: length 10, index 5, count 5 gives 10 <= 10 (true); count 6 gives false.
	 * Callers use it before reading length-prefixed data so that a short or corrupt frame stops
	 * parsing.
	 */
	private static boolean hasBytes(byte[] frame, int index, int count)
	{
		return index >= 0 && count >= 0 && index + count <= frame.length;
	}


	/**
	 * Reads the single data byte at index 5 as unsigned, so 0xC8 becomes 200 rather than -56. The
	 * frame must hold at least six bytes, or the array read throws ArrayIndexOutOfBoundsException.
	 */
	private void extractSingleIntResult(byte[] bytesFromDevice, CommandResponse resultDTO)
	{
		logger.parseCount("EmbiCoreAPI.extractSingleIntResultFromCommand started.");

		resultDTO.setIntegerArrayData(new int[]
		{ ByteUtils2.toUnsignedInt(bytesFromDevice[5]) });

		logger.parseCount("EmbiCoreAPI.extractSingleIntResultFromCommand ended.");
	}


	/**
	 * Decodes the select filter: byte 5 is the inversion flag (only 0x01 means true), byte 6 the
	 * memory bank, bytes 7 to 10 a 32-bit big-endian start pointer, bytes 11 and 12 a 16-bit
	 * length, and the rest a mask. Returns null when the payload is shorter than those 8 fixed
	 * bytes or the mask runs past the frame.
	 */
	private SelectFilter extractGen2SelectFilterDto(byte[] bytesFromDevice)
	{
		logger.parseCount("EmbiCoreAPI.extractGen2SelectFilterDTOFromCommand started.");

		SelectFilter selectFilter = null;

		// Example: bytes 3 and 4 of 0x00, 0x0C give 12, which leaves 12 - 8 = 4 mask bytes at
		// indices 13 to 16.
		int frameDataLength = ((bytesFromDevice[3] << 8) & 0xFF00) | (bytesFromDevice[4] & 0xFF);
		if (frameDataLength >= 8 && hasBytes(bytesFromDevice, 13, frameDataLength - 8))
		{
			boolean isInverted = ByteUtils2.toUnsignedInt(bytesFromDevice[5]) == 0x01;
			int memBank = ByteUtils2.toUnsignedInt(bytesFromDevice[6]);
			// Each shifted byte is masked because Java bytes are signed and sign-extend when
			// promoted; without the masks a byte such as 0x80 would spill ones into the higher
			// bits.
			int startPointer = (((bytesFromDevice[7] << 24) & 0xFF000000) | ((bytesFromDevice[8] << 16) & 0x00FF0000) | ((bytesFromDevice[9] << 8) & 0x0000FF00) | (bytesFromDevice[10] & 0x000000FF));
			int selectionLength = ((bytesFromDevice[11] << 8) & 0x0000FF00) | (bytesFromDevice[12] & 0x000000FF);

			// Extract the select pattern binary data.
			byte[] maskBinaryData = new byte[frameDataLength - 8];
			for (int i = 0, j = 13; i < maskBinaryData.length; i++, j++)
			{
				maskBinaryData[i] = bytesFromDevice[j];
			}

			String mask = ByteUtils2.toHexString(maskBinaryData);

			selectFilter = new SelectFilter(isInverted, memBank, startPointer, selectionLength, mask);
		}
		else
		{
			logger.parseCount("EmbiCoreAPI.extractGen2SelectFilterDTOFromCommand ended.");
		}

		return selectFilter;
	}


	/**
	 * Returns the two unsigned bytes at 5 and 6. A frame of six bytes or fewer throws
	 * NegativeArraySizeException, which parseResponse does not catch, so it reaches the caller.
	 */
	private void extractLedControl(byte[] frame, CommandResponse resultDTO)
	{
		logger.parseCount("EmbiCoreAPI.extractLedControlCommand started.");

		if (frame.length > 6)
		{
			resultDTO.setIntegerArrayData(new int[]
			{ ByteUtils2.toUnsignedInt(frame[5]), ByteUtils2.toUnsignedInt(frame[6]) });
		}
		else
		{
			throw new NegativeArraySizeException();
		}

		logger.parseCount("EmbiCoreAPI.extractLedControlCommand ended.");
	}


	/**
	 * The two bytes at 5 and 6 are stored as two separate unsigned values, not combined into one
	 * number.
	 */
	private void extractCommunicationBaudrate(byte[] bytesFromDevice, CommandResponse resultDTO)
	{
		logger.parseCount("EmbiCoreAPI.extractCommunicationBaudrateCommand started.");

		resultDTO.setIntegerArrayData(new int[]
		{ ByteUtils2.toUnsignedInt(bytesFromDevice[5]), ByteUtils2.toUnsignedInt(bytesFromDevice[6]) });

		logger.parseCount("EmbiCoreAPI.extractCommunicationBaudrateCommand ended.");
	}


	/**
	 * Chooses a tag count and the offset of the first record from the command code, then reads
	 * records in the format that code uses. It stops at the first record that would run past the
	 * frame and returns the tags read so far. A zero data length yields an empty array, not null.
	 */
	private TagData[] extractTagDtoArray(byte[] bytesFromDevice)
	{
		logger.parseCount("EmbiCoreAPI.extractTagDTOArrayFromCommand started.");

		byte commandType = bytesFromDevice[1];

		int frameDataLength = (bytesFromDevice[3] << 8) & 0xFF00 | (bytesFromDevice[4] & 0xFF);

		int nbTagDetected = 0;

		List<TagData> tags = new ArrayList<TagData>();

		int i = 5;
		int startIndex = 0;

		if (frameDataLength > 0)
		{
			try
			{

				// Inventory and barcode replies carry a one-byte count at index 5, and records
				// start at index 6; if byte 5 is missing, the count stays 0.
				if (commandType == Command.START_INVENTORY.getCode() || commandType == Command.START_INVENTORY_v2.getCode() || commandType == Command.START_SINGLE_BARCODE.getCode()
						|| commandType == Command.START_MULTIPLE_BARCODE.getCode() || commandType == Command.GEN2_IDS_SL900A_START_INVENTORY.getCode())
				{
					if (hasBytes(bytesFromDevice, 5, 1))
					{
						nbTagDetected = bytesFromDevice[5] & 0xFF;
					}
					i = 6;
				}
				else if (commandType == Command.START_SEARCH_TAG_LIST.getCode() || commandType == Command.START_SEARCH_TAG_WITH_MASK.getCode() || commandType == Command.START_SEARCH_TAG.getCode())
				{
					// Search replies have no count byte: records are fixed 16-byte blocks from
					// index 5, so a data length of 48 gives 3 tags.
					nbTagDetected = frameDataLength / 16;
				}
				else if (commandType == Command.GET_BUFFER_CONTENTS.getCode())
				{
					if (hasBytes(bytesFromDevice, 5, 2))
					{
						// Buffer contents carry a 16-bit big-endian count, and records start at 7.
						// Example: 0x01, 0x02 gives 258.
						nbTagDetected = ((bytesFromDevice[5] & 0xFF) << 8) + (bytesFromDevice[6] & 0xFF);
					}
					i = 7;
				}
				else
				{
					// Any other code is read as one record from index 0. None of the record
					// branches below matches such a code, so the result is one TagData with
					// default fields.
					i = 0;
					nbTagDetected = 1;
				}

				for (int pos = startIndex; pos < nbTagDetected; pos++)
				{
					TagData tagData = new TagData();

					// Barcode record: a length byte, then that many bytes taken as the barcode.
					if (commandType == Command.START_SINGLE_BARCODE.getCode() || commandType == Command.START_MULTIPLE_BARCODE.getCode())
					{
						if (!hasBytes(bytesFromDevice, i, 1))
						{
							break;
						}
						// The length byte is signed, so values of 0x80 and above become negative;
						// hasBytes then rejects them and the loop ends.
						int tagLength = bytesFromDevice[i++];
						if (!hasBytes(bytesFromDevice, i, tagLength))
						{
							break;
						}
						// The barcode is taken from the hex string of the whole frame.
						tagData.setEpc(ByteUtils2.toHexString(bytesFromDevice).substring(i * 2, (i + tagLength) * 2));
						i += tagLength;
						tagData.setType("barCode");
					}
					else if (commandType == Command.START_INVENTORY.getCode() || commandType == Command.START_SEARCH_TAG.getCode() || commandType == Command.START_SEARCH_TAG_WITH_MASK.getCode()
							|| commandType == Command.START_SEARCH_TAG_LIST.getCode())
					{
						// Fixed 16-byte record: a 12-byte EPC (hex characters 0 to 23) followed by
						// a 4-byte RSSI (characters 24 to 31).
						if (!hasBytes(bytesFromDevice, i, 16))
						{
							break;
						}
						byte[] tagBytes = new byte[16];
						for (int j = 0; j < 16; j++, ++i)
						{
							tagBytes[j] = bytesFromDevice[i];
						}

						String rssiHex;

						String tag = ByteUtils2.toHexString(tagBytes);
						rssiHex = tag.substring(24, 32);
						// The RSSI is parsed as an unsigned 32-bit value and then truncated to
						// int, so FFFFFFC4 becomes 4294967236 and then -60.
						int rssi = new BigInteger(rssiHex, 16).intValue();

						tagData.setEpc(tag.substring(0, 24));
						tagData.setRssi(rssi);
						tagData.setType("SGTIN");
					}
					else if (commandType == Command.START_INVENTORY_v2.getCode() || commandType == Command.GET_BUFFER_CONTENTS.getCode())
					{
						if (!hasBytes(bytesFromDevice, i, 1))
						{
							break;
						}
						// A signed length byte of 0x80 or above is negative and stops the loop
						// through hasBytes.
						int tagLength = bytesFromDevice[i++];
						if (!hasBytes(bytesFromDevice, i, tagLength))
						{
							break;
						}
						byte[] tagBytes = new byte[tagLength];
						for (int j = 0; j < tagLength; j++, ++i)
						{
							tagBytes[j] = bytesFromDevice[i];
						}

						String tag = ByteUtils2.toHexString(tagBytes);
						tagData.setEpc(tag);
						tagData.setType("SGTIN");
					}

					// Added even when no record branch matched, for example with
					// GEN2_IDS_SL900A_START_INVENTORY; the entry then has only its default fields
					// and i does not advance.
					tags.add(tagData);
				}
			}
			catch (NegativeArraySizeException e)
			{
				// Tags collected before the exception are still returned.
				ErrorReporter.report(e);
			}
		}

		TagData[] returnValue = tags.toArray(new TagData[tags.size()]);
		logger.parseCount("EmbiCoreAPI.extractTagDTOArrayFromCommand ended.");

		return returnValue;
	}


	/**
	 * Combines bytes 5 and 6 as a 16-bit big-endian value: 0x0B, 0xB8 gives 3000.
	 */
	private void extractWritePower(byte[] bytesFromDevice, CommandResponse resultDTO)
	{
		logger.parseCount("EmbiCoreAPI.extractWritePowerFromCommand started.");

		resultDTO.setIntegerArrayData(new int[]
		{ (bytesFromDevice[5] << 8) & 0xFF00 | (bytesFromDevice[6] & 0xFF) });

		logger.parseCount("EmbiCoreAPI.extractWritePowerFromCommand ended.");
	}


	/**
	 * Reads continuous Gen2 replies. Read and write replies have a memory-bank byte at 5 and a
	 * count at 6; lock and kill replies have the count at 5. Each record is a length-prefixed EPC,
	 * and read replies add a 16-bit length and data block. Returns null when the data length is
	 * zero.
	 */
	private TagData[] extractGen2TagDtoArrayFromContinuous(byte[] bytesFromDevice)
	{
		logger.parseCount("EmbiCoreAPI.extractGen2TagDTOArrayFromContinuousGEN2Command started.");

		// Get the frame's data length value.

		int frameDataLength = (bytesFromDevice[3] << 8) & 0x0000FF00 | (bytesFromDevice[4] & 0x000000FF);

		int startIndex = 5;

		TagData[] returnValue = null;

		if (frameDataLength > 0)
		{
			int memBank = -1;

			if (bytesFromDevice[1] == Command.GEN2_CONTINUOUS_READ_OPERATION.getCode() || bytesFromDevice[1] == Command.GEN2_CONTINUOUS_WRITE_OPERATION.getCode())
			{
				// The bank byte is signed; it is only compared with 0 to 3 below, so any other
				// value means the data is dropped.
				memBank = hasBytes(bytesFromDevice, 5, 1) ? bytesFromDevice[5] : -1;
				startIndex += 1;
			}

			// A signed count of 0x80 or above is negative, so no tags are read.
			int nbTagDetected = hasBytes(bytesFromDevice, startIndex, 1) ? bytesFromDevice[startIndex] : 0;
			startIndex++;

			List<TagData> tags = new ArrayList<TagData>();
			if (nbTagDetected > 0)
			{
				// Retrieve all detected tags.
				for (int i = 0; i < nbTagDetected; i++)
				{
					// Instantiate the tag data transfer object.
					TagData tagData = new TagData();

					// Set the tag's type.
					tagData.setType("SGTIN");

					// Extract the tag's EPC.

					// Get the tag's length.
					if (!hasBytes(bytesFromDevice, startIndex, 1))
					{
						break;
					}
					int tagLength = bytesFromDevice[startIndex++];
					if (!hasBytes(bytesFromDevice, startIndex, tagLength))
					{
						break;
					}

					// Extract the tag's ID.
					byte[] tagBytes = new byte[tagLength];
					for (int j = 0; j < tagLength; j++, ++startIndex)
					{
						tagBytes[j] = bytesFromDevice[startIndex];
					}

					String tag = ByteUtils2.toHexString(tagBytes);

					tagData.setEpc(tag);

					// Only read replies have the data section; write, lock and kill records end
					// after the EPC.
					if (bytesFromDevice[1] == Command.GEN2_CONTINUOUS_READ_OPERATION.getCode())
					{
						if (!hasBytes(bytesFromDevice, startIndex, 2))
						{
							break;
						}
						// Both bytes are consumed here, so startIndex moves past the length before
						// the data is copied.
						int dataLength = ((bytesFromDevice[startIndex++] << 8) & 0x0000FF00) | (bytesFromDevice[startIndex++] & 0x000000FF);
						if (!hasBytes(bytesFromDevice, startIndex, dataLength))
						{
							break;
						}
						byte[] dataBinary = new byte[dataLength];
						for (int j = 0; j < dataLength; j++, ++startIndex)
						{
							dataBinary[j] = bytesFromDevice[startIndex];
						}
						String data = ByteUtils2.toHexString(dataBinary);

						// The bank value decides which TagData field receives the hex data; values
						// outside 0 to 3 leave every bank field unset.
						if (memBank == 0x00)
						{
							tagData.setReservedBankData(data);
						}
						else if (memBank == 0x01)
						{
							tagData.setEpcBankData(data);
						}
						else if (memBank == 0x02)
						{
							tagData.setTidData(data);
						}
						else if (memBank == 0x03)
						{
							tagData.setUserMemoryData(data);
						}
					}

					if (tagData.getEpc() != null && tagData.getType() != null)
					{
						// Store the new TagDTO object.
						tags.add(tagData);
					}
				}
			}

			// Return results.
			returnValue = tags.toArray(new TagData[tags.size()]);

			logger.parseCount("EmbiCoreAPI.extractGen2TagDTOArrayFromContinuousGEN2Command ended.");
		}
		return returnValue;
	}


	/**
	 * Same 16-bit big-endian decode as the write power: bytes 5 and 6 form one value.
	 */
	private void extractEpcAndBufferSize(byte[] bytesFromDevice, CommandResponse resultDTO)
	{
		logger.parseCount("EmbiCoreAPI.extractEpcAndBufferSizeFromCommand started.");

		resultDTO.setIntegerArrayData(new int[]
		{ (bytesFromDevice[5] << 8) & 0xFF00 | (bytesFromDevice[6] & 0xFF) });

		logger.parseCount("EmbiCoreAPI.extractEpcAndBufferSizeFromCommand ended.");
	}


	/**
	 * Decodes a single read result: byte 5 is the memory bank, bytes 6 and 7 a 16-bit data length,
	 * and the data starts at 8. The reply has no EPC, so the tag is labelled "N/A". Returns null
	 * on zero data length, fewer than three bytes after index 4, or truncated data.
	 */
	private TagData[] extractGen2TagDtoArrayFromUnitary(byte[] bytesFromDevice)
	{
		logger.parseCount("EmbiCoreAPI.extractGen2TagDTOArrayFromUnitaryGEN2Command started.");

		// Get the frame's data length value.

		int frameDataLength = (bytesFromDevice[3] << 8) & 0x0000FF00 | (bytesFromDevice[4] & 0x000000FF);

		TagData[] returnValue = null;

		if (frameDataLength > 0 && hasBytes(bytesFromDevice, 5, 3))
		{
			int memBank;
			int dataLength;

			memBank = bytesFromDevice[5];

			List<TagData> tags = new ArrayList<TagData>();

			TagData tagData = new TagData();

			// Set the tag's type.
			tagData.setType("SGTIN");
			tagData.setEpc("N/A");

			// Example: 0x00, 0x04 gives 4 data bytes at indices 8 to 11.
			dataLength = ((bytesFromDevice[6] << 8) & 0x0000FF00) | (bytesFromDevice[7] & 0x000000FF);
			if (!hasBytes(bytesFromDevice, 8, dataLength))
			{
				logger.parseCount("EmbiCoreAPI.extractGen2TagDTOArrayFromUnitaryGEN2Command ended.");
				return returnValue;
			}
			byte[] dataBinary = new byte[dataLength];
			for (int i = 0, j = 8; i < dataLength; i++, ++j)
			{
				dataBinary[i] = bytesFromDevice[j];
			}
			String data = ByteUtils2.toHexString(dataBinary);

			if (memBank == 0x00)
			{
				tagData.setReservedBankData(data);
			}
			else if (memBank == 0x01)
			{
				tagData.setEpcBankData(data);
			}
			else if (memBank == 0x02)
			{
				tagData.setTidData(data);
			}
			else if (memBank == 0x03)
			{
				tagData.setUserMemoryData(data);
			}

			if (tagData.getEpc() != null && tagData.getType() != null)
			{
				// Store the new TagDTO object.
				tags.add(tagData);
			}

			// Return results.
			returnValue = tags.toArray(new TagData[tags.size()]);

			logger.parseCount("EmbiCoreAPI.extractGen2TagDTOArrayFromUnitaryGEN2Command ended.");
		}
		return returnValue;
	}


	/**
	 * Returns the whole payload as a hex string, or null when the payload is empty or the frame is
	 * shorter than the declared length.
	 */
	private String extractGen2IdsData(byte[] bytesFromDevice)
	{
		logger.parseCount("EmbiCoreAPI.extractGEN2IDSDataFromCommand started.");

		String returnValue = null;

		int frameDataLength = (0x0000FF00 & bytesFromDevice[3] << 8) | (bytesFromDevice[4] & 0x000000FF);

		int index = 5;
		if (frameDataLength > 0 && hasBytes(bytesFromDevice, index, frameDataLength))
		{
			byte[] data = new byte[frameDataLength];
			for (int i = 0; i < data.length; i++, ++index)
			{
				data[i] = bytesFromDevice[index];
			}

			returnValue = ByteUtils2.toHexString(data);
		}

		logger.parseCount("EmbiCoreAPI.extractGEN2IDSDataFromCommand ended.");

		return returnValue;
	}


	/**
	 * Byte 5 is the entry count, and each frequency is a 4-byte big-endian value from index 6.
	 */
	private void extractFrequencyList(byte[] bytesFromDevice, CommandResponse resultDTO)
	{
		logger.parseCount("EmbiCoreAPI.extractIntegerArrayFromGetFrequencyListCommand started.");

		int frequencyListSize = hasBytes(bytesFromDevice, 5, 1) ? bytesFromDevice[5] : 0;
		// Limits the count to whole entries that fit in the frame and to zero from below. Example:
		// a count of 5 in an 18-byte frame becomes (18 - 6) / 4 = 3, and a signed count byte of
		// 0x80 or above becomes 0.
		frequencyListSize = Math.max(0, Math.min(frequencyListSize, (bytesFromDevice.length - 6) / 4));
		int[] result = new int[frequencyListSize];

		int i = 0;
		for (int index = 6; index < 6 + frequencyListSize * 4; index += 4)
		{
			byte[] frequencyBytes = new byte[4];
			frequencyBytes[0] = bytesFromDevice[index];
			frequencyBytes[1] = bytesFromDevice[index + 1];
			frequencyBytes[2] = bytesFromDevice[index + 2];
			frequencyBytes[3] = bytesFromDevice[index + 3];

			String frequencyHex = ByteUtils2.toHexString(frequencyBytes);
			// Parsed as unsigned and then truncated to int, so values above 0x7FFFFFFF come out
			// negative.
			result[i] = new BigInteger(frequencyHex, 16).intValue();
			i++;
		}

		resultDTO.setIntegerArrayData(result);
		logger.parseCount("EmbiCoreAPI.extractIntegerArrayFromGetFrequencyListCommand ended.");
	}


	/**
	 * Bytes 5 to 7 are used as signed values, so 0xFF gives -1, while bytes 8 and 9 form an
	 * unsigned 16-bit value. The frame needs at least ten bytes.
	 */
	private void extractRfidConfiguration(byte[] bytesFromDevice, CommandResponse resultDTO)
	{
		logger.parseCount("EmbiCoreAPI.extractIntegerArrayFromGetRfidConfigurationCommand started.");

		resultDTO.setIntegerArrayData(new int[]
		{ bytesFromDevice[5], bytesFromDevice[6], bytesFromDevice[7], (bytesFromDevice[8] << 8) & 0xFF00 | (bytesFromDevice[9] & 0xFF) });

		logger.parseCount("EmbiCoreAPI.extractIntegerArrayFromGetRfidConfigurationCommand ended.");
	}


	/**
	 * Reads consecutive 16-byte records from index 5, each a 12-byte EPC and a 4-byte RSSI. The
	 * loop runs while bytes consumed (index - 5) are below the data length and a full record
	 * remains. Example: a length of 32 yields two tags, with consumed counts 0 and 16; at 32 the
	 * loop stops.
	 */
	private TagData[] extractStartSearchTagInformations(byte[] bytesFromDevice)
	{
		logger.parseCount("EmbiCoreAPI.extractStartSearchTagInformationsFromCommand started.");

		List<TagData> tags = new ArrayList<TagData>();

		int frameDataLength = (bytesFromDevice[3] << 8) & 0xFF00 | (bytesFromDevice[4] & 0xFF);

		int index = 5;

		while (frameDataLength > index - 5 && hasBytes(bytesFromDevice, index, 16))
		{

			// Retrieve EPC.
			byte[] tagBytes = new byte[12];
			for (int i = 0; i < tagBytes.length; i++, ++index)
			{
				tagBytes[i] = bytesFromDevice[index];
			}

			String tag = ByteUtils2.toHexString(tagBytes);

			// Retrieve RSSI value.
			String rssi = ByteUtils2.toHexString(new byte[]
			{ bytesFromDevice[index], bytesFromDevice[index + 1], bytesFromDevice[index + 2], bytesFromDevice[index + 3] });
			// Unsigned 32-bit parse truncated to int, as in the inventory records: FFFFFFC4 gives
			// -60.
			int rssiValue = new BigInteger(rssi, 16).intValue();
			index += 4;

			TagData tagData = new TagData();
			tagData.setType("SGTIN");
			tagData.setEpc(tag);
			tagData.setRssi(rssiValue);

			tags.add(tagData);
		}

		TagData[] returnValue = new TagData[tags.size()];
		logger.parseCount("EmbiCoreAPI.extractStartSearchTagInformationsFromCommand ended.");
		return tags.toArray(returnValue);
	}


	/**
	 * Splits the payload into 6-byte antenna records: gpo byte, status byte, 16-bit read time and
	 * 16-bit write time. The record count is the declared length capped at the bytes present after
	 * index 4, divided by 6; a length of 18 gives three records, and a trailing partial record is
	 * ignored.
	 */
	private void extractAntennaConfiguration(byte[] bytesFromDevice, CommandResponse resultDTO)
	{
		logger.parseCount("EmbiCoreAPI.extractIntegerArrayForGetAntennaConfigurationCommand started.");

		int frameDataLength = (bytesFromDevice[3] << 8) & 0xFF00 | (bytesFromDevice[4] & 0xFF);

		int nbDataForEachAntenna = Math.max(0, Math.min(frameDataLength, bytesFromDevice.length - 5)) / 6;

		AntennaConfig[] conf = new AntennaConfig[nbDataForEachAntenna];

		// Set startIndex to 5.
		int index = 5;

		for (int i = 0; i < conf.length; i++)
		{
			byte gpo = bytesFromDevice[index++];
			byte status = bytesFromDevice[index++];
			int readTime = (bytesFromDevice[index++] << 8) & 0xFF00 | (bytesFromDevice[index++] & 0xFF);
			int writeTime = (bytesFromDevice[index++] << 8) & 0xFF00 | (bytesFromDevice[index++] & 0xFF);

			conf[i] = new AntennaConfig(gpo, status, readTime, writeTime);
			// Jump to next startIndex for next iteration.
			index = 5 + 6 * (i + 1);
		}

		// Set return value to resultDTO.
		resultDTO.setAntennaConfigurations(conf);

		// Log current state.
		logger.parseCount("EmbiCoreAPI.extractIntegerArrayForGetAntennaConfigurationCommand ended.");
	}


	/**
	 * Decodes at most one tag. Byte 5 is skipped, the EPC fills the next frameDataLength - 5 bytes
	 * and the RSSI the 4 bytes after it. Example: length 17 gives a 12-byte EPC at 6 to 17 and
	 * RSSI at 18 to 21, which is exactly the range the hasBytes check covers.
	 */
	private TagData[] extractTagSearchInformations(byte[] bytesFromDevice)
	{
		logger.parseCount("EmbiCoreAPI.extractTagSearchInformationsFromCommand started.");

		List<TagData> tags = new ArrayList<TagData>();

		int frameDataLength = (bytesFromDevice[3] << 8) & 0xFF00 | (bytesFromDevice[4] & 0xFF);

		// Index of data's starting position.
		int index = 6;

		if (frameDataLength >= 5 && hasBytes(bytesFromDevice, index, frameDataLength - 1))
		{

			// Retrieve EPC.
			byte[] tagBytes = new byte[frameDataLength - 5];
			for (int i = 0; i < tagBytes.length; i++, ++index)
			{
				tagBytes[i] = bytesFromDevice[index];
			}

			String tag = ByteUtils2.toHexString(tagBytes);

			// Retrieve RSSI value.
			String rssi = ByteUtils2.toHexString(new byte[]
			{ bytesFromDevice[index], bytesFromDevice[index + 1], bytesFromDevice[index + 2], bytesFromDevice[index + 3] });
			int rssiValue = new BigInteger(rssi, 16).intValue();

			TagData tagData = new TagData();
			tagData.setType("SGTIN");
			tagData.setEpc(tag);
			tagData.setRssi(rssiValue);

			tags.add(tagData);
		}

		TagData[] returnValue = new TagData[tags.size()];
		logger.parseCount("EmbiCoreAPI.extractTagSearchInformationsFromCommand ended.");
		return tags.toArray(returnValue);
	}


	/**
	 * Synchronized so the code list, lazy dispatcher creation and stream write happen as one unit
	 * per frame when several threads send. The code is recorded and the frame dispatched before
	 * writing, so a frame whose write fails is still logged. An IOException becomes a
	 * ReaderException in the ERROR state. The frame needs at least two bytes.
	 */
	private synchronized void sendCommand(byte[] command) throws ReaderException
	{
		this.commandCodes.add(Byte.valueOf(command[1]));
		if (this.commandLog == null)
		{
			this.commandLog = new FrameDispatcherImpl();
		}
		this.commandLog.dispatchSentFrame(command);
		logger.parseStatus("Command Request : " + ByteUtils2.toHexString(command));

		try
		{
			outputStream.write(command);
		}
		catch (IOException e)
		{
			throw new ReaderException(ConnectionState.ERROR, "IOException during write", e);
		}
	}


	/**
	 * Produces 17 values: byte 5 signed, twelve 16-bit big-endian values from byte pairs 6-7
	 * through 28-29, then bytes 30 to 33 signed. The frame needs at least 34 bytes.
	 */
	private void extractRfidProfileParameters(byte[] bytesFromDevice, CommandResponse resultDTO)
	{
		logger.parseCount("EmbiCoreAPI.extractIntegerArrayFromGetRfidProfileParametersCommand started.");

		int frameDataLength = (bytesFromDevice[3] << 8) & 0xFF00 | (bytesFromDevice[4] & 0xFF);
		resultDTO.setIntegerArrayData(new int[]
		{ bytesFromDevice[5], (bytesFromDevice[6] << 8) & 0xFF00 | (bytesFromDevice[7] & 0xFF), (bytesFromDevice[8] << 8) & 0xFF00 | (bytesFromDevice[9] & 0xFF),
				(bytesFromDevice[10] << 8) & 0xFF00 | (bytesFromDevice[11] & 0xFF), (bytesFromDevice[12] << 8) & 0xFF00 | (bytesFromDevice[13] & 0xFF),
				(bytesFromDevice[14] << 8) & 0xFF00 | (bytesFromDevice[15] & 0xFF), (bytesFromDevice[16] << 8) & 0xFF00 | (bytesFromDevice[17] & 0xFF),
				(bytesFromDevice[18] << 8) & 0xFF00 | (bytesFromDevice[19] & 0xFF), (bytesFromDevice[20] << 8) & 0xFF00 | (bytesFromDevice[21] & 0xFF),
				(bytesFromDevice[22] << 8) & 0xFF00 | (bytesFromDevice[23] & 0xFF), (bytesFromDevice[24] << 8) & 0xFF00 | (bytesFromDevice[25] & 0xFF),
				(bytesFromDevice[26] << 8) & 0xFF00 | (bytesFromDevice[27] & 0xFF), (bytesFromDevice[28] << 8) & 0xFF00 | (bytesFromDevice[29] & 0xFF), bytesFromDevice[30],
				bytesFromDevice[31], bytesFromDevice[32], bytesFromDevice[33] });

		logger.parseCount("EmbiCoreAPI.extractIntegerArrayFromGetRfidProfileParametersCommand ended.");
	}


	/**
	 * Every public command method reaches the stream through here: the CRC16 is appended first,
	 * then sendCommand records and writes the result.
	 */
	private void writeFrameWithCrc(byte[] frame) throws ReaderException
	{
		logger.parseCount("EmbiCoreAPI.writeWithCRC(byte[] out)<DEB>");

		sendCommand(ByteUtils2.appendCrc16(frame));

		logger.parseCount("EmbiCoreAPI.writeWithCRC(byte[] out)<FIN>");
	}


	/**
	 * Decodes the bytes from index 5 up to, but not including, the final two as UTF-8. A 7-byte
	 * frame gives an empty string, and a shorter one makes copyOfRange throw. On an encoding error
	 * the value stays "".
	 */
	private void extractSerialNumber(byte[] bytesFromDevice, CommandResponse resultDTO)
	{
		logger.parseCount("EmbiCoreAPI.extractSerialNumberFromCommand started.");

		byte[] serialNumberBytes = Arrays.copyOfRange(bytesFromDevice, 5, bytesFromDevice.length - 2);
		String serialNumber = "";
		try
		{
			serialNumber = new String(serialNumberBytes, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.parseIndex("UnsupportedEncodingException for get serial number" + serialNumberBytes);
		}

		resultDTO.setStringArrayData(new String[]
		{ serialNumber });

		logger.parseCount("EmbiCoreAPI.extractSerialNumberFromCommand ended.");
	}


	/**
	 * Uses the same layout as the serial number, bytes 5 up to the final two decoded as UTF-8, for
	 * the GET_PRODUCT_NAME reply.
	 */
	private void extractBluetoothName(byte[] bytesFromDevice, CommandResponse resultDTO)
	{
		logger.parseCount("EmbiCoreAPI.extractBluetoothNameFromCommand started.");

		byte[] serialNumberBytes = Arrays.copyOfRange(bytesFromDevice, 5, bytesFromDevice.length - 2);
		String serialNumber = "";
		try
		{
			serialNumber = new String(serialNumberBytes, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.parseIndex("UnsupportedEncodingException for get Bluetooth Name 0x2B=>" + serialNumberBytes);
		}

		resultDTO.setStringArrayData(new String[]
		{ serialNumber });

		logger.parseCount("EmbiCoreAPI.extractBluetoothNameFromCommand ended.");
	}


	/**
	 * Reads the five settings in the order setConfiguration writes them: a 16-bit value at 5-6,
	 * three single bytes at 7 to 9, and a 16-bit value at 10-11. Example: 0x25, 0x80 gives 9600.
	 * When byte 2 is not zero, no data is set.
	 */
	private void extractParameters(byte[] bytesFromDevice, CommandResponse resultDTO)
	{
		logger.parseCount("EmbiCoreAPI.extractParametersFromCommand started.");

		int[] returnValue = new int[5];

		if (bytesFromDevice[2] == 0)
		{
			returnValue[0] = ByteUtils2.toUnsignedInt(bytesFromDevice[5]) * (256) + ByteUtils2.toUnsignedInt(bytesFromDevice[6]);
			returnValue[1] = ByteUtils2.toUnsignedInt(bytesFromDevice[7]);
			returnValue[2] = ByteUtils2.toUnsignedInt(bytesFromDevice[8]);
			returnValue[3] = ByteUtils2.toUnsignedInt(bytesFromDevice[9]);
			returnValue[4] = ByteUtils2.toUnsignedInt(bytesFromDevice[10]) * (256) + ByteUtils2.toUnsignedInt(bytesFromDevice[11]);

			resultDTO.setIntegerArrayData(returnValue);
		}

		logger.parseCount("EmbiCoreAPI.extractParametersFromCommand ended.");
	}


	/**
	 * Works mostly on the hex string of the whole frame, where byte n occupies characters 2n to
	 * 2n+1. The array has 4, 5 or 6 slots depending on whether the data length is at most 26, at
	 * most 38, or larger; optional slots stay null when their bytes are missing.
	 */
	private void extractInformation(byte[] bytesFromDevice, CommandResponse resultDTO)
	{
		logger.parseCount("EmbiCoreAPI.extractInformationFromCommand started.");

		String result = ByteUtils2.toHexString(bytesFromDevice);

		int frameDataLength = (bytesFromDevice[3] << 8) & 0xFF00 | (bytesFromDevice[4] & 0xFF);

		String[] returnValue;

		if (frameDataLength <= 26)
		{
			returnValue = new String[4];
		}
		else if (frameDataLength <= 38)
		{
			returnValue = new String[5];
		}
		else
		{
			returnValue = new String[6];
		}

		try
		{
			// Characters 10 to 13 are bytes 5 and 6, shown in decimal: 0x01, 0x0A gives "1.10".
			returnValue[0] = Integer.parseInt(result.substring(10, 12), 16) + "." + Integer.parseInt(result.substring(12, 14), 16);
		}
		catch (NumberFormatException e)
		{
			returnValue[0] = result.substring(10, 12) + "." + result.substring(12, 14);
		}

		// Bytes 7 to 10 stay in hex, grouped 2-1-1 bytes as "xxxx.xx.xx"; bytes 11 to 14 follow as
		// 8 hex characters.
		returnValue[1] = result.substring(14, 18) + "." + result.substring(18, 20) + "." + result.substring(20, 22);
		returnValue[2] = result.substring(22, 30);

		String address = "";

		// Takes bytes 15 to 26 as single characters and puts a colon after every second one except
		// the last, giving six pairs and five colons, such as "AB:CD:EF:01:23:45".
		for (int i = 0; i < 12; i++)
		{
			address += (char) bytesFromDevice[i + 15];
			if (i % 2 == 1 && i != 11)
			{
				address += ":";
			}
		}

		if (address != null)
		{
			address = address.toUpperCase();
		}
		returnValue[3] = address;

		if (frameDataLength > 26 && hasBytes(bytesFromDevice, 27, 16))
		{
			String deviceName = "";
			for (int i = 0; i < 16; i++)
			{
				deviceName += (char) bytesFromDevice[i + 27];
			}
			if (!"".equals(deviceName))
			{
				returnValue[4] = deviceName;
			}
		}

		// Bytes 43 to 54 are taken as 12 characters for the sixth slot.
		if (frameDataLength > 38 && hasBytes(bytesFromDevice, 43, 12))
		{
			String deviceName = "";
			for (int i = 0; i < 12; i++)
			{
				deviceName += (char) bytesFromDevice[i + 43];
			}
			if (!"".equals(deviceName))
			{
				returnValue[5] = deviceName;
			}
		}

		resultDTO.setStringArrayData(returnValue);

		logger.parseCount("EmbiCoreAPI.extractInformationFromCommand ended.");
	}


	/**
	 * Formats bytes 5 and 6 as "major.minor". Only when the data length is exactly 4 is the 16-bit
	 * value at 7-8 appended, so 01 02 00 0A gives "1.2.10". Shorter payloads give "N/A".
	 */
	private void extractFirmwareVersion(byte[] bytesFromDevice, CommandResponse resultDTO)
	{
		logger.parseCount("EmbiCoreAPI.extractFirmwareVersionFromCommand started.");

		int frameDataLength = (bytesFromDevice[3] << 8) & 0xFF00 | (bytesFromDevice[4] & 0xFF);

		String firmwareVersion = "N/A";

		if (frameDataLength > 1 && hasBytes(bytesFromDevice, 5, 2))
		{
			int major = ByteUtils2.toUnsignedInt(bytesFromDevice[5]);
			int minor = ByteUtils2.toUnsignedInt(bytesFromDevice[6]);

			StringBuffer buffer = new StringBuffer();
			buffer.append(major);
			buffer.append(".");
			buffer.append(minor);

			if (frameDataLength == 4 && hasBytes(bytesFromDevice, 7, 2))
			{
				buffer.append(".");
				buffer.append((bytesFromDevice[7] << 8) & 0xFF00 | (bytesFromDevice[8] & 0xFF));
			}
			firmwareVersion = buffer.toString();
		}

		resultDTO.setStringArrayData(new String[]
		{ firmwareVersion });

		logger.parseCount("EmbiCoreAPI.extractFirmwareVersionFromCommand ended.");
	}


	/**
	 * Five unsigned single-byte values from indices 5 to 9.
	 */
	private void extractHidSingleModeOutput(byte[] bytesFromDevice, CommandResponse resultDTO)
	{
		logger.parseCount("EmbiCoreAPI.extractIntegerArrayForGetHidSingleModeOutputCommand started.");

		resultDTO.setIntegerArrayData(new int[]
		{ ByteUtils2.toUnsignedInt(bytesFromDevice[5]), ByteUtils2.toUnsignedInt(bytesFromDevice[6]), ByteUtils2.toUnsignedInt(bytesFromDevice[7]), ByteUtils2.toUnsignedInt(bytesFromDevice[8]),
				ByteUtils2.toUnsignedInt(bytesFromDevice[9]) });

		logger.parseCount("EmbiCoreAPI.extractIntegerArrayForGetHidSingleModeOutputCommand ended.");
	}


	/**
	 * Three unsigned single-byte values from indices 5 to 7.
	 */
	private void extractGpioConfiguration(byte[] bytesFromDevice, CommandResponse resultDTO)
	{
		logger.parseCount("EmbiCoreAPI.extractIntegerArrayForGetGpioConfiguration started.");

		resultDTO.setIntegerArrayData(new int[]
		{ ByteUtils2.toUnsignedInt(bytesFromDevice[5]), ByteUtils2.toUnsignedInt(bytesFromDevice[6]), ByteUtils2.toUnsignedInt(bytesFromDevice[7]) });

		logger.parseCount("EmbiCoreAPI.extractIntegerArrayForGetGpioConfiguration ended.");
	}


	/**
	 * Parse the frame and return the result built of the frame datas
	 *
	 * @param frame
	 *            Correct frame
	 * @return The parsed result
	 */
	public CommandResponse parseResponse(byte[] frame)
	{
		// The command code is stored even for failed replies, so callers can match an error to its
		// request.
		CommandResponse result = new CommandResponse();
		result.setCommand(frame[1]);
		TagData[] tagResult = null;

		if (frame[2] == 0x00)
		{
			result.setSuccess(true);
		}
		else
		{
			logger.parseCount("Flag answer error !");
			result.setSuccess(false);
		}

		// Payload parsing, including the tag array set after the chain, happens only on success. A
		// failed reply carries just its code and the false flag.
		if (result.isSuccess())
		{

			byte commandCode = frame[1];

			// The first matching branch wins, so a code that appears in more than one condition is
			// handled by the earlier branch.
			if (commandCode == Command.GET_FIRMWARE_VERSION.getCode())
			{
				extractFirmwareVersion(frame, result);
			}

			// GET_INFORMATION.
			else if (commandCode == Command.GET_INFORMATION.getCode())
			{
				extractInformation(frame, result);
			}

			// GET_CONFIGURATION.
			else if (commandCode == Command.GET_CONFIGURATION.getCode())
			{
				extractParameters(frame, result);
			}

			// Gen2 IDS Sensor Tag Read / Write Commands
			else if (commandCode == Command.GEN2_IDS_SL900A_ACCESS_FIFO_READ.getCode() || commandCode == Command.GEN2_IDS_SL900A_GET_BATTERY_LEVEL.getCode()
					|| frame[1] == Command.GEN2_IDS_SL900A_GET_CALIBRATION_DATA.getCode() || frame[1] == Command.GEN2_IDS_SL900A_GET_LOG_STATE.getCode()
					|| frame[1] == Command.GEN2_IDS_SL900A_GET_MEASUREMENT_SETUP.getCode() || frame[1] == Command.GEN2_IDS_SL900A_GET_SENSOR_VALUE.getCode() || frame[1] == Command.GEN2_IDS_SL900A_ACCESS_FIFO_STATUS.getCode())
			{
				// When the IDS payload is empty or truncated, no string data is set.
				String output = extractGen2IdsData(frame);
				if (output != null)
				{
					result.setStringArrayData(new String[]
					{ output });
				}
			}

			else if (commandCode == Command.GET_PRODUCT_NAME.getCode())
			{
				extractBluetoothName(frame, result);
			}

			// GET_SERIAL_NUMBER.
			else if (commandCode == Command.GET_SERIAL_NUMBER.getCode())
			{
				extractSerialNumber(frame, result);
			}

			else if (commandCode == Command.GET_BATTERY_LEVEL.getCode() || commandCode == Command.GET_BUTTON_STATUS.getCode() || commandCode == Command.GET_CONFIG_SOUND.getCode()
					|| commandCode == Command.GET_CONFIG_SENSOR.getCode() || commandCode == Command.GET_TEMPERATURE.getCode() || commandCode == Command.GET_BUTTON_CONFIG.getCode()
					|| commandCode == Command.GET_REGION_UHF.getCode() || commandCode == Command.GET_COMMUNICATION_MODE.getCode() || commandCode == Command.GET_SENSOR_SENSITIVITY.getCode()
					|| commandCode == Command.GET_INVENTORY_BUFFER.getCode() || commandCode == Command.GET_KEYBOARD_TYPE.getCode() || commandCode == Command.GET_CHANGE_ANTENNA.getCode()
					|| commandCode == Command.GET_HID_MODE.getCode() || commandCode == Command.GET_ZONE_UHF.getCode() || commandCode == Command.GET_CHANNEL.getCode()
					|| commandCode == Command.GET_RFID_PROFILE.getCode() || commandCode == Command.GET_HID_CARRIER_RETURN.getCode())
			{
				extractSingleIntResult(frame, result);
			}

			else if (commandCode == Command.START_INVENTORY.getCode() || commandCode == Command.START_INVENTORY_v2.getCode() || commandCode == Command.START_SINGLE_BARCODE.getCode()
					|| commandCode == Command.START_MULTIPLE_BARCODE.getCode() || commandCode == Command.GEN2_IDS_SL900A_START_INVENTORY.getCode() || commandCode == Command.GET_BUFFER_CONTENTS.getCode())
			{
				// The tag-array branches fill tagResult, which is attached to the response once
				// the chain ends. The continuous and unitary parsers can return null, leaving the
				// tag array null.
				tagResult = extractTagDtoArray(frame);
			}

			// GEN2_GET_SELECT_FILTER.
			else if (commandCode == Command.GEN2_GET_SELECT_FILTER.getCode())
			{
				result.setSelectFilter(extractGen2SelectFilterDto(frame));
			}

			// GEN2_CONTINUOUS_READ_OPERATION then GEN2_CONTINUOUS_WRITE_OPERATION then
			// GEN2_CONTINUOUS_LOCK_OPERATION then GEN2_CONTINUOUS_KILL_OPERATION.
			else if (commandCode == Command.GEN2_CONTINUOUS_READ_OPERATION.getCode() || commandCode == Command.GEN2_CONTINUOUS_WRITE_OPERATION.getCode()
					|| commandCode == Command.GEN2_CONTINUOUS_LOCK_OPERATION.getCode() || commandCode == Command.GEN2_CONTINUOUS_KILL_OPERATION.getCode())
			{
				tagResult = extractGen2TagDtoArrayFromContinuous(frame);
			}

			// GEN2_UNITARY_READ_OPERATION.
			else if (commandCode == Command.GEN2_UNITARY_READ_OPERATION.getCode())
			{
				tagResult = extractGen2TagDtoArrayFromUnitary(frame);
			}

			// GET_LED_CONTROL.
			else if (commandCode == Command.GET_LED_CONTROL.getCode())
			{
				extractLedControl(frame, result);
			}

			// GET_COMMUNICATION_BAUDRATE.
			else if (commandCode == Command.GET_COMMUNICATION_BAUDRATE.getCode())
			{
				extractCommunicationBaudrate(frame, result);
			}

			// GET_EPC_SIZE_AND_BUFFER_SIZE.
			else if (commandCode == Command.GET_EPC_SIZE_AND_BUFFER_SIZE.getCode())
			{
				extractEpcAndBufferSize(frame, result);
			}

			else if (commandCode == Command.GET_WRITE_POWER.getCode())
			{
				extractWritePower(frame, result);
			}

			// START_SEARCH_TAG_LIST then START_SEARCH_TAG then START_SEARCH_TAG_WITH_MASK.
			else if (commandCode == Command.START_SEARCH_TAG_LIST.getCode() || commandCode == Command.START_SEARCH_TAG.getCode() || commandCode == Command.START_SEARCH_TAG_WITH_MASK.getCode())
			{
				tagResult = extractStartSearchTagInformations(frame);
			}

			// SEARCH_SINGLE_TAG_WITH_MASK then SEARCH_MULTIPLE_TAG then
			// SEARCH_SINGLE_TAG.
			else if (commandCode == Command.SEARCH_SINGLE_TAG_WITH_MASK.getCode() || commandCode == Command.SEARCH_MULTIPLE_TAG.getCode() || commandCode == Command.SEARCH_SINGLE_TAG.getCode())
			{
				tagResult = extractTagSearchInformations(frame);
			}

			// GET_FREQUENCY_LIST.
			else if (commandCode == Command.GET_FREQUENCY_LIST.getCode())
			{
				extractFrequencyList(frame, result);
			}

			// GET_RFID_CONFIGURATION.
			else if (commandCode == Command.GET_RFID_CONFIGURATION.getCode())
			{
				extractRfidConfiguration(frame, result);
			}

			// GET_ANTENNA_CONFIGURATION.
			else if (commandCode == Command.GET_ANTENNA_CONFIGURATION.getCode())
			{
				extractAntennaConfiguration(frame, result);
			}

			// GET_HID_SINGLE_MODE_OUTPUT.
			else if (commandCode == Command.GET_HID_SINGLE_MODE_OUTPUT.getCode())
			{
				extractHidSingleModeOutput(frame, result);
			}

			// GET_HID_SINGLE_MODE_SEPARATOR.
			else if (commandCode == Command.GET_HID_SINGLE_MODE_SEPARATOR.getCode())
			{
				extractSingleIntResult(frame, result);
			}

			// GET_HID_MULTIPLE_MODE_SEPARATOR.
			else if (commandCode == Command.GET_HID_MULTIPLE_MODE_SEPARATOR.getCode())
			{
				extractSingleIntResult(frame, result);
			}

			// GET_GPIO_CONFIGURATION.
			else if (commandCode == Command.GET_GPIO_CONFIGURATION.getCode())
			{
				extractGpioConfiguration(frame, result);
			}

			// GET_SENSOR_READ_TIME.
			else if (commandCode == Command.GET_SENSOR_READ_TIME.getCode())
			{
				extractSingleIntResult(frame, result);
			}

			// GET_RFID_PROFILE_PARAMETERS.
			else if (commandCode == Command.GET_RFID_PROFILE_PARAMETERS.getCode())
			{
				extractRfidProfileParameters(frame, result);
			}

			// Set tag DTO array if one has been parsed during the selection return
			// statemens above.
			result.setTagDtoArray(tagResult);
		}

		return result;
	}


	/**
	 * Sends the fixed erase frame with a CRC appended; no reply is read here.
	 */
	public final void eraseTagList() throws ReaderException
	{
		logger.parseCount("EmbiCoreAPI.eraseTagList started.");

		// EraseTagList frame.
		writeFrameWithCrc(ReaderCommands.getEraseTagListFrame());

		logger.parseCount("EmbiCoreAPI.eraseTagList ended.");
	}


	/**
	 * Copies the template, adds value as one byte and sends it with a CRC. The template getter is
	 * called on every loop pass.
	 */
	public final void setConfigSound(int value) throws ReaderException
	{
		logger.parseCount("EmbiCoreAPI.setConfigSound started.");

		// SetConfigSound frame with value as parameter.
		Collection<Byte> frame = new ArrayList<Byte>();

		for (int i = 0; i < ReaderCommands.getSetConfigSoundFrame().length; i++)
		{
			frame.add(ReaderCommands.getSetConfigSoundFrame()[i]);
		}

		Collection<Byte> Data = ByteUtils2.toByteList(value, 1);
		frame.addAll(Data);

		writeBytesWithCrc(frame);

		logger.parseCount("EmbiCoreAPI.setConfigSound ended.");
	}


	/**
	 * Appends baudrate (2 bytes), interface, RF power state and LED feedback (1 byte each) and the
	 * inventory timeout (2 bytes) after the template. This is the same 7-byte layout
	 * extractParameters decodes.
	 */
	public final void setConfiguration(int baudrate, int interfaceNumber, int rfPowerState, int rfPowerGreenLedFeedback, int getInventoryTimeout) throws ReaderException
	{
		logger.parseCount("EmbiCoreAPI.SetConfiguration started.");

		// SetConfiguration frame with parameters.
		Collection<Byte> frame = new ArrayList<Byte>();

		for (int i = 0; i < ReaderCommands.getSetConfigurationFrame().length; i++)
		{
			frame.add(ReaderCommands.getSetConfigurationFrame()[i]);
		}

		Collection<Byte> configData = ByteUtils2.toByteList(baudrate, 2);
		frame.addAll(configData);
		frame.addAll(ByteUtils2.toByteList(interfaceNumber, 1));
		frame.addAll(ByteUtils2.toByteList(rfPowerState, 1));
		frame.addAll(ByteUtils2.toByteList(rfPowerGreenLedFeedback, 1));
		frame.addAll(ByteUtils2.toByteList(getInventoryTimeout, 2));

		writeBytesWithCrc(frame);

		logger.parseCount("EmbiCoreAPI.SetConfiguration ended.");
	}


	/**
	 * Sends the fixed stop frame with a CRC; it goes through the same synchronized sendCommand
	 * path as other commands.
	 */
	public final void stopOperation() throws ReaderException
	{
		logger.parseCount("EmbiCoreAPI.stopOperation started.");

		// StopOperation frame.
		writeFrameWithCrc(ReaderCommands.getStopOperationFrame());

		logger.parseCount("EmbiCoreAPI.stopOperation ended.");
	}


	/**
	 * Sends the fixed ping frame with a CRC; any reply is handled by parseResponse.
	 */
	public final void ping() throws ReaderException
	{
		logger.parseCount("EmbiCoreAPI.ping started.");

		// Ping frame.
		writeFrameWithCrc(ReaderCommands.getPingFrame());

		logger.parseCount("EmbiCoreAPI.ping ended.");
	}


	/**
	 * Sends the v2 inventory start frame; its reply is decoded by extractTagDtoArray as
	 * length-prefixed EPC records.
	 */
	public final void startInventory2() throws ReaderException
	{
		logger.parseCount("EmbiCoreAPI.startInventory2 started.");

		// StartInventory2 frame.
		writeFrameWithCrc(ReaderCommands.getStartInventoryV2Frame());

		logger.parseCount("EmbiCoreAPI.startInventory2 ended.");
	}
}
