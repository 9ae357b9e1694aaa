package unnamed;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/**
 * Parses raw frames received from an {@link Observable} and dispatches typed
 * packet objects to overridable callbacks.
 * Only frames whose header byte is -96 are decoded; the decode method is
 * chosen by the frame's command byte.
 */
public class FrameDecoder implements Observer {

    /** Number of readings received so far from data frames (command codes -127 to -124). */
    private int frameCount = 0;

    /** Number of entries received so far from list frames (command code -104). */
    private int recordCount = 0;

    /** Reference to the singleton device state updated by the decoders. */
    private DeviceState dev = DeviceState.getInstance();

    // -------------------------------------------------------------------------
    // Meter read frame decoders (command codes -126, -125, -124)
    // -------------------------------------------------------------------------

    /**
     * Decodes a meter-reading data frame (command code -126).
     * Counts readings until the expected count from the first two bytes is
     * reached, then fires {@code onTertiaryCount}.
     * If the status byte is not 0x10 it is forwarded to {@code onCommand}.
     */
    private void decodeDataFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            onCommand(function_code, data[0]);
        } else if (data.length < 3) {
            onCommand(function_code, (byte)88);
        } else {
            int data_index_2 = data.length;
            int data_length_2 = (int)(data[2] & 255) - 4;
            if (data[data_index_2 - 3] == 16) {
                if (data_length_2 < 0 || 7 + data_length_2 > data_index_2) {
                    onCommand(function_code, (byte)88);
                    return;
                }
                // Individual meter record
                this.frameCount++;
                String meter_id = ByteStrings.fromBytes(data, 3, 2);
                String reading = ByteStrings.fromBytes(data, 5, data_length_2);
                String postfix = ByteStrings.fromBytes(data, 5 + data_length_2, 2);
                String prefix = ByteStrings.fromBytes(data, 0, data.length);
                byte state = (byte)((data[data_index_2 - 2] & 3) + 1);
                int unit = data[data_index_2 - 1] & 255;
                MeterReading meterRec = new MeterReading();
                meterRec.id = meter_id;
                meterRec.tag = postfix;
                meterRec.value = reading;
                meterRec.extra = prefix;
                meterRec.extraLength = data.length;
                meterRec.rate = state;
                meterRec.index = unit;
                meterRec.type = rawFrame.getCommand();
                onReading(meterRec);

                if (this.frameCount == (int)(data[0] & 255) * 256 + (int)(data[1] & 255)) {
                    this.frameCount = 0;
                    onTertiaryCount(((int)(data[0] & 255) * 256 + (int)(data[1] & 255)));
                }
            } else {
                // Status byte other than 0x10 is forwarded as-is
                onCommand(function_code, data[data_index_2 - 3]);
            }
        }
    }

    /**
     * Decodes meter-reading data frame variant 1 (command code -125).
     * Delegates to {@link #decodeDataFrame(RawFrame)} for full processing.
     */
    private void decodeDataFrameAlt(RawFrame rawFrame) {
        decodeDataFrame(rawFrame);
    }

    /**
     * Decodes meter-reading data frame variant 2 (command code -124).
     * Delegates to {@link #decodeDataFrame(RawFrame)} for full processing.
     */
    private void decodeDataFrameAlt2(RawFrame rawFrame) {
        decodeDataFrame(rawFrame);
    }

    // -------------------------------------------------------------------------
    // Acknowledgement and identity frame decoders (command codes -123, -122,
    // -119, -118, -117, -116, -115)
    // -------------------------------------------------------------------------

    /**
     * Decodes an acknowledgement frame (command code -123).
     * Delegates to the simple-frame handler.
     */
    private void decodeAckFrame(RawFrame rawFrame) {
        decodeSimpleFrame(rawFrame);
    }

    /**
     * Decodes a device-name / identity frame (command code -122).
     * A name frame starts with 0x00 followed by a length-prefixed label string.
     * A single 0x01 byte is reported as 0x11.
     * Records the label into device state and fires the state-changed callback.
     */
    private void decodeNameFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            if (data[0] == 1) {
                onCommand(function_code, (byte)17);
            } else {
                onCommand(function_code, data[0]);
            }
        } else {
            if (data.length >= 2 && data[0] == 0 && 2 + (int)(data[1] & 255) <= data.length) {
                // 0x00 prefix signals an identity string follows
                dev.label = ByteStrings.fromBytes(data, 2, (int)(data[1] & 255));
                onStateChanged(dev);
                onCommand(function_code, (byte)16);
            } else {
                onCommand(function_code, (byte)88);
            }
        }
    }

    /**
     * Decodes a device status / info frame (command code -119).
     * Handles three sub-formats:
     * - Single-byte response, forwarded as-is.
     * - 7-byte timed value (kind + 2-byte value + 4-byte total).
     * - Full frequency + meter-ID status packet.
     */
    private void decodeInfoFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            onCommand(function_code, data[0]);
        } else {
            if (data.length == 7) {
                ParsedPacket.TimedValue tv = new ParsedPacket.TimedValue();

                tv.kind = data[0];
                tv.second = (int)(data[1] & 255) * 256 + (int)(data[2] & 255);
                int f = (int)(data[3] & 255) * 256 * 256 * 256 + (int)(data[4] & 255) * 256 * 256 + (int)(data[5] & 255) * 256 + (int)(data[6] & 255);
                tv.total = f;
                tv.flag = function_code;
                onTimedMessage(tv);
            } else {
                int data_length_2 = data.length - 4;
                String content = data_length_2 != 0
                        ? ByteStrings.fromBytes(data, 3, data_length_2)
                        : "";

                String meter_id = ByteStrings.fromBytes(data, 1, 2);
                String epoch = String.valueOf((int)(data[data.length - 1] & 255));
                String status_tag = formatFrequency((byte)(((int)(data[0] & 255) >> 2)));

                ParsedPacket info = new ParsedPacket();

                info.id = meter_id;
                info.value = content;
                info.level = epoch;
                info.label = status_tag;
                info.rate = (byte)((data[0] & 3) + 1);
                info.type = function_code;
                onParsedPacket(info);
            }
        }
    }

    /**
     * Decodes a status frame (command code -118).
     * Handles four sub-formats:
     * - Single-byte response, forwarded as-is.
     * - Two-byte response, second byte forwarded.
     * - 7-byte pair of base-255 values delivered via {@link #onRangeMessage}.
     * - Full frequency + meter-ID status packet.
     */
    private void decodeStatusFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            onCommand(function_code, data[0]);
        } else if (data.length == 2) {
            onCommand(function_code, data[1]);
        } else if (data.length == 7) {
            int start = (int)(data[0] & 255) * 255 * 255 + (int)(data[1] & 255) * 255 + (int)(data[2] & 255);
            int high = (int)(data[3] & 255) * 255 * 255 * 255 + (int)(data[4] & 255) * 255 * 255 + (int)(data[5] & 255) * 255;
            int end = (int)(data[6] & 255) + high;
            ParsedPacket.IdRange range = new ParsedPacket.IdRange();
            range.start = start;
            range.end = end;
            onRangeMessage(range);
        } else {
            int data_length = data.length;
            String content = ByteStrings.fromBytes(data, 3, data_length - 4);
            String meter_id = ByteStrings.fromBytes(data, 1, 2);
            String epoch = String.valueOf((int)(data[data_length - 1] & 255));
            byte first = data[0];
            String status_tag = formatFrequency((byte)(((int)(first & 255) >> 2)));

            ParsedPacket info = new ParsedPacket();

            info.id = meter_id;
            info.value = content;
            info.level = epoch;
            info.label = status_tag;
            info.rate = (byte)((first & 3) + 1);
            info.type = function_code;
            onParsedPacket(info);
        }
    }

    /**
     * Decodes info frame variant (command code -117).
     * Delegates to {@link #decodeInfoFrame(RawFrame)} for full processing.
     */
    private void decodeInfoFrameAlt(RawFrame rawFrame) {
        decodeInfoFrame(rawFrame);
    }

    /**
     * Decodes acknowledgement frame variant (command code -116).
     * Delegates to the simple-frame handler.
     */
    private void decodeAckFrameI(RawFrame rawFrame) {
        decodeSimpleFrame(rawFrame);
    }

    /**
     * Decodes acknowledgement frame variant (command code -115).
     * Delegates to the simple-frame handler.
     */
    private void decodeAckFrameJ(RawFrame rawFrame) {
        decodeSimpleFrame(rawFrame);
    }

    // -------------------------------------------------------------------------
    // Configuration / control frame decoders (command codes -114, -112, -111,
    // -110, -109, -104, -80 to -76)
    // -------------------------------------------------------------------------

    /**
     * Decodes a device configuration frame (command code -114).
     * Bytes 0x00 and 0x8D are stored in device state, followed by the
     * state-changed callback and an acknowledgement.
     */
    private void decodeConfigFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            if (data[0] != 0 && (int)(data[0] & 255) != 141) {
                onCommand(function_code, data[0]);
            } else {
                dev.address = rawFrame.getAddress();
                dev.command = data[0];
                onStateChanged(dev);
                onCommand(function_code, (byte)16);
            }
        } else {
            onCommand(function_code, (byte)88);
        }
    }

    /**
     * Decodes a text frame (command code -80).
     * A single 0xFF byte is ignored; a 9-byte payload carries a code and an
     * 8-byte string; a 2-byte payload carries a count.
     */
    private void decodeTextFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            if ((int)(data[0] & 255) != 255) {
                onCommand(function_code, data[0]);
            }
        } else {
            if (data.length == 9) {
                String device_label = ByteStrings.fromBytes(data, 1, 8);
                onTextCommand(data[0], device_label);
            } else {
                if (data.length == 2) {
                    int count = (int)(data[1] & 255);
                    onCount(count);
                } else {
                    onCommand(function_code, (byte)88);
                }
            }
        }
    }

    /**
     * Decodes a text frame variant (command code -79).
     * Fires {@code onSecondaryText} with the code byte and the remaining string.
     */
    private void decodeTextFrameAlt(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            onCommand(function_code, data[0]);
        } else {
            String device_label = ByteStrings.fromBytes(data, 1, data.length - 1);
            onSecondaryText(data[0], device_label);
        }
    }

    /**
     * Decodes a two-byte value frame (command code -78).
     * Fires {@code onSecondaryCommand} with both payload bytes.
     */
    private void decodeValueFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            onCommand(function_code, data[0]);
        } else {
            onSecondaryCommand(data[0], data[1]);
        }
    }

    /**
     * Decodes a two-byte value frame (command code -77).
     * A single-byte payload is reported as 0x11; otherwise fires
     * {@code onTertiaryCommand} with both payload bytes.
     */
    private void decodeValueFrameAlt(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            onCommand(function_code, (byte)17);
        } else {
            onTertiaryCommand(data[0], data[1]);
        }
    }

    /**
     * Decodes a two-byte value frame (command code -76).
     * Fires {@code onQuaternaryCommand} with both payload bytes.
     */
    private void decodeValueFrameAlt2(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            onCommand(function_code, data[0]);
        } else {
            onQuaternaryCommand(data[0], data[1]);
        }
    }

    /**
     * Decodes a record frame (command code -112).
     * Fires {@code onParsedPacket} for each packet received.
     */
    private void decodeRecordFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            onCommand(function_code, data[0]);
        } else if (data.length < 3) {
            onCommand(function_code, (byte)88);
        } else {
            int data_index_2 = data.length;
            int data_length_2 = (int)(data[2] & 255) - 4;
            if (data_length_2 < 0 || 7 + data_length_2 > data_index_2) {
                onCommand(function_code, (byte)88);
                return;
            }
            String radioID = ByteStrings.fromBytes(data, 3, 2);
            String data2 = ByteStrings.fromBytes(data, 5, data_length_2);
            String data3 = ByteStrings.fromBytes(data, 5 + data_length_2, 2);
            String units = String.valueOf((int)(data[data_index_2 - 3] & 255));
            byte type = (byte)((data[data_index_2 - 2] & 3) + 1);
            int index = data[data_index_2 - 1] & 255;

            ParsedPacket history = new ParsedPacket();

            history.id = radioID;
            history.tag = data3;
            history.value = data2;
            history.rate = type;
            history.level = units;
            history.index = index;
            history.type = function_code;
            onParsedPacket(history);
        }
    }

    /**
     * Decodes record frame variant (command code -111).
     * Delegates to {@link #decodeRecordFrame(RawFrame)} for full processing.
     */
    private void decodeRecordFrameAlt(RawFrame rawFrame) {
        decodeRecordFrame(rawFrame);
    }

    /**
     * Decodes a count reply frame (command code -110).
     * A 2-byte payload is a 16-bit count delivered via {@code onSecondaryCount}.
     */
    private void decodeShortFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 2) {
            onSecondaryCount((((int)(data[0] & 255) * 256) + (int)(data[1] & 255)));
        } else {
            if (data.length == 1) {
                onCommand(function_code, data[0]);
            } else {
                onCommand(function_code, (byte)88);
            }
        }
    }

    /**
     * Decodes a byte-value reply frame (command code -109).
     * Single-byte values are forwarded; other lengths report 0x58.
     */
    private void decodeByteFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            if (data[0] == 16) {
                onCommand(function_code, (byte)16);
            } else {
                onCommand(function_code, data[0]);
            }
        } else {
            onCommand(function_code, (byte)88);
        }
    }

    /**
     * Decodes a list frame (command code -104).
     * Each payload longer than 7 bytes is stored as a log entry;
     * entries are counted until the count given in the entry is met,
     * then {@code onStateChanged} fires.
     */
    private void decodeListFrame(RawFrame rawFrame) {
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            onCommand(rawFrame.getCommand(), data[0]);
        } else {
            if (data.length > 7) {
                recordCount++;
                DeviceState.LogEntry entry = new DeviceState.LogEntry(rawFrame.getData());

                dev.entries.add(entry);

                if (recordCount == entry.count) {
                    recordCount = 0;
                    onStateChanged(dev);
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /**
     * Converts a frequency code byte to a MHz string.
     * Model 4 uses a scale/offset linear mapping; other models use
     * a 0.5 MHz channel grid starting at 865 or 902 MHz.
     */
    private String formatFrequency(byte type_scaling) {
        return dev.model == 4
                ? String.format("%.3f", (float)(type_scaling & 255) * (dev.scale & 255) * 10.0F / 1000.0F + (float)dev.offset / 1000.0F)
                : (int)(type_scaling & 255) < 7
                        ? String.format("%.2f", 865.0F + (float)(type_scaling & 255) * 0.5F)
                        : String.format("%.2f", 902.0F + ((float)(type_scaling & 255) - 7.0F) * 0.5F);
    }

    /**
     * Routes a {@link RawFrame} to the appropriate private decoder method
     * based on the command byte.
     */
    private void dispatchFrame(RawFrame frame) {
        if (frame.getHeader() == -96) {
            switch (frame.getCommand()) {
                case -126:
                    decodeDataFrame(frame);
                    break;
                case -125:
                    decodeDataFrameAlt(frame);
                    break;
                case -124:
                    decodeDataFrameAlt2(frame);
                    break;
                case -123:
                    decodeAckFrame(frame);
                    break;
                case -122:
                    decodeNameFrame(frame);
                    break;
                case -119:
                    decodeInfoFrame(frame);
                    break;
                case -118:
                    decodeStatusFrame(frame);
                    break;
                case -117:
                    decodeInfoFrameAlt(frame);
                    break;
                case -116:
                    decodeAckFrameI(frame);
                    break;
                case -115:
                    decodeAckFrameJ(frame);
                    break;
                case -114:
                    decodeConfigFrame(frame);
                    break;
                case -112:
                    decodeRecordFrame(frame);
                    break;
                case -111:
                    decodeRecordFrameAlt(frame);
                    break;
                case -110:
                    decodeShortFrame(frame);
                    break;
                case -109:
                    decodeByteFrame(frame);
                    break;
                case -104:
                    decodeListFrame(frame);
                    break;
                default:
                    break;
                case 96:
                    decodeOffsetFrame(frame);
                    break;
                case 97:
                    decodeSimpleFrameP(frame);
                    break;
                case 98:
                    decodeSimpleFrameQ(frame);
                    break;
                case 99:
                    decodeSingleFrame(frame);
                    break;
                case 102:
                    decodeSimpleFrameS(frame);
                    break;
                case 103:
                    decodeSimpleFrameT(frame);
                    break;
                case 104:
                    decodeBlockFrame(frame);
                    break;
                case 105:
                    decodeSimpleFrameV(frame);
                    break;
                case 106:
                    decodeCodeFrame(frame);
                    break;
                case 112:
                    decodeSimpleFrameC(frame);
                    break;
                case 113:
                    decodeSimpleFrameD(frame);
                    break;
                case 114:
                    decodePairFrame(frame);
                    break;
                case 115:
                    decodeSimpleFrameF(frame);
                    break;
                case 116:
                    decodeFlagFrame(frame);
                    break;
                case 117:
                    decodeModeFrame(frame);
                    break;
                case 118:
                    decodeSimpleFrameI(frame);
                    break;
                case 119:
                    decodeLevelFrame(frame);
                    break;
                case 120:
                    decodeSimpleFrameK(frame);
                    break;
                case 121:
                    decodeClockFrame(frame);
                    break;
                case 122:
                    decodeSimpleFrameM(frame);
                    break;
                case 123:
                    decodeRangeFrame(frame);
                    break;
                case 126:
                    decodeSettingFrame(frame);
                    break;
                case -80:
                    decodeTextFrame(frame);
                    break;
                case -79:
                    decodeTextFrameAlt(frame);
                    break;
                case -78:
                    decodeValueFrame(frame);
                    break;
                case -77:
                    decodeValueFrameAlt(frame);
                    break;
                case -76:
                    decodeValueFrameAlt2(frame);
                    break;
                case -128:
                    decodeTimeFrame(frame);
                    break;
                case -127:
                    decodeDataFrameZ(frame);
                    break;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Generic command / response handlers (overridable by subclasses)
    // -------------------------------------------------------------------------

    /**
     * Generic result callback with the command code and a result byte.
     */
    protected void onCommand(byte op, byte value) {
        // no-op: override in subclass to handle generic commands
    }

    /**
     * Called with the two payload bytes of a -78 frame.
     */
    protected void onSecondaryCommand(byte op, byte value) {
        // no-op: override in subclass
    }

    /**
     * Called with the two payload bytes of a -77 frame.
     */
    protected void onTertiaryCommand(byte op, byte value) {
        // no-op: override in subclass
    }

    /**
     * Called with the two payload bytes of a -76 frame.
     */
    protected void onQuaternaryCommand(byte op, byte value) {
        // no-op: override in subclass
    }

    /**
     * Called when a device returns a string alongside a code byte (-80 frame).
     */
    protected void onTextCommand(byte op, String value) {
        // no-op: override in subclass to handle string replies
    }

    /**
     * Called when a one-byte count value is received (-80 frame).
     */
    protected void onCount(int counter) {
        // no-op: override in subclass to handle count exchanges
    }

    /**
     * Called when a two-byte count value is received (-110 frame).
     */
    protected void onSecondaryCount(int counter) {
        // no-op: override in subclass
    }

    /**
     * Called with the code byte and string of a -79 frame.
     */
    protected void onSecondaryText(byte op, String value) {
        // no-op: override in subclass
    }

    /**
     * Called once all expected readings of a data frame batch have been received.
     */
    protected void onTertiaryCount(int counter) {
        // no-op: override in subclass to handle record count completion
    }

    // -------------------------------------------------------------------------
    // Specialised packet-delivery callbacks (overridable by subclasses)
    // -------------------------------------------------------------------------

    /**
     * Called with a fully parsed packet from an info, status or record frame.
     */
    protected void onParsedPacket(ParsedPacket nvPair) {
        // no-op: override in subclass to handle parsed packets
    }

    /**
     * Called with a single meter reading parsed from a data frame.
     */
    protected void onReading(MeterReading reading) {
        // no-op: override in subclass to handle meter readings
    }

    /**
     * Called when the device state (address, label, entries, etc.) has been updated.
     */
    protected void onStateChanged(DeviceState dev) {
        // no-op: override in subclass to react to device-state updates
    }

    /**
     * Called with the value pair decoded from a 7-byte -118 frame.
     */
    protected void onRangeMessage(ParsedPacket.IdRange range) {
        // no-op: override in subclass
    }

    /**
     * Called with a timed value packet.
     */
    protected void onTimedMessage(ParsedPacket.TimedValue tva) {
        // no-op: override in subclass to handle timed packets
    }

    // -------------------------------------------------------------------------
    // Positive command code frame decoders
    // -------------------------------------------------------------------------

    /**
     * Decodes a simple acknowledgement frame (command code 112).
     * Same payload structure as {@link #decodeSimpleFrame}.
     */
    private void decodeSimpleFrameC(RawFrame rawFrame) {
        decodeSimpleFrame(rawFrame);
    }

    /**
     * Decodes a simple acknowledgement frame (command code 113).
     * Same payload structure as {@link #decodeSimpleFrame}.
     */
    private void decodeSimpleFrameD(RawFrame rawFrame) {
        decodeSimpleFrame(rawFrame);
    }

    /**
     * Decodes a pair frame (command code 114).
     * A 2-byte payload is stored in device state and acknowledged;
     * a 1-byte response is forwarded as-is.
     */
    private void decodePairFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 2) {
            dev.address = rawFrame.getAddress();
            dev.sequence = data[0];
            dev.channel = data[1];
            onStateChanged(dev);
            onCommand(function_code, (byte)16);
        } else {
            if (data.length == 1) {
                onCommand(function_code, data[0]);
            } else {
                onCommand(function_code, (byte)88);
            }
        }
    }

    /**
     * Decodes a simple acknowledgement frame (command code 115).
     * Same payload structure as {@link #decodeSimpleFrame}.
     */
    private void decodeSimpleFrameF(RawFrame rawFrame) {
        decodeSimpleFrame(rawFrame);
    }

    /**
     * Decodes a flag / toggle frame (command code 116).
     * A single 0x10 byte confirms success and fires the state-changed callback;
     * any other single-byte value is forwarded as-is.
     */
    private void decodeFlagFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            if (data[0] == 16) {
                dev.address = rawFrame.getAddress();
                onStateChanged(dev);
                onCommand(function_code, (byte)16);
            } else {
                onCommand(function_code, data[0]);
            }
        } else {
            onCommand(function_code, (byte)88);
        }
    }

    /**
     * Decodes a mode / status frame (command code 117).
     * Payload is 1 byte.  Values 0x00–0x03 are stored as the device status;
     * all other single-byte values are forwarded as-is.
     */
    private void decodeModeFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            if (data[0] == 0 || data[0] == 1 || data[0] == 2 || data[0] == 3) {
                dev.address = rawFrame.getAddress();
                dev.status = data[0];
                onStateChanged(dev);
                onCommand(function_code, (byte)16);
            } else {
                onCommand(function_code, data[0]);
            }
        } else {
            onCommand(function_code, (byte)88);
        }
    }

    /**
     * Decodes a simple acknowledgement frame (command code 118).
     * Same payload structure as {@link #decodeSimpleFrame}.
     */
    private void decodeSimpleFrameI(RawFrame rawFrame) {
        decodeSimpleFrame(rawFrame);
    }

    /**
     * Decodes a level-read frame (command code 119).
     * A 4-byte or 1-byte payload is copied into device state.
     */
    private void decodeLevelFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 4 || data.length == 1) {
            dev.address = rawFrame.getAddress();
            dev.payload = data.clone();
            onStateChanged(dev);
            onCommand(function_code, (byte)16);
        } else {
            onCommand(function_code, (byte)88);
        }
    }

    /**
     * Decodes a simple acknowledgement frame (command code 120).
     * Same payload structure as {@link #decodeSimpleFrame}.
     */
    private void decodeSimpleFrameK(RawFrame rawFrame) {
        decodeSimpleFrame(rawFrame);
    }

    /**
     * Decodes a clock / frequency register frame (command code 121).
     * 3-byte payload stores model, revision and build;
     * 6-byte payload stores model, scale, divisor and a 24-bit offset;
     * 1-byte payload is forwarded as-is; any other length reports 0x58.
     */
    private void decodeClockFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 3) {
            dev.address = rawFrame.getAddress();
            dev.model = data[0];
            dev.revision = data[1];
            dev.build = data[2];
            onStateChanged(dev);
            onCommand(function_code, (byte)16);
        } else {
            if (data.length == 6) {
                dev.address = rawFrame.getAddress();
                dev.model = data[0];
                dev.scale = data[1];
                dev.divisor = data[2];
                int f = (int)(data[3] & 255) * 256 * 256 + (int)(data[4] & 255) * 256 + (int)(data[5] & 255);
                dev.offset = f;
                onStateChanged(dev);
                onCommand(function_code, (byte)16);
            } else {
                if (data.length == 1) {
                    onCommand(function_code, data[0]);
                } else {
                    onCommand(function_code, (byte)88);
                }
            }
        }
    }

    /**
     * Decodes a simple acknowledgement frame (command code 122).
     * Same payload structure as {@link #decodeSimpleFrame}.
     */
    private void decodeSimpleFrameM(RawFrame rawFrame) {
        decodeSimpleFrame(rawFrame);
    }

    /**
     * Decodes a units-configuration frame (command code 123).
     * 2-byte payload (mode, unit code) is stored in device state;
     * 1-byte payload is forwarded as-is; any other length reports 0x58.
     */
    private void decodeRangeFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 2) {
            dev.address = rawFrame.getAddress();
            dev.mode = data[0];
            dev.unitCode = data[1];
            onStateChanged(dev);
            onCommand(function_code, (byte)16);
        } else {
            if (data.length == 1) {
                onCommand(function_code, data[0]);
            } else {
                onCommand(function_code, (byte)88);
            }
        }
    }

    /**
     * Decodes an offset / threshold frame (command code 96).
     * 2-byte payload (min, max) is stored in device state;
     * 1-byte payload is forwarded as-is; any other length reports 0x58.
     */
    private void decodeOffsetFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 2) {
            dev.address = rawFrame.getAddress();
            dev.minValue = data[0];
            dev.maxValue = data[1];
            onStateChanged(dev);
            onCommand(function_code, (byte)16);
        } else {
            if (data.length == 1) {
                onCommand(function_code, data[0]);
            } else {
                onCommand(function_code, (byte)88);
            }
        }
    }

    /**
     * Decodes a simple acknowledgement frame (command code 97).
     * Same payload structure as {@link #decodeSimpleFrame}.
     */
    private void decodeSimpleFrameP(RawFrame rawFrame) {
        decodeSimpleFrame(rawFrame);
    }

    /**
     * Decodes a simple acknowledgement frame (command code 98).
     * Same payload structure as {@link #decodeSimpleFrame}.
     */
    private void decodeSimpleFrameQ(RawFrame rawFrame) {
        decodeSimpleFrame(rawFrame);
    }

    /**
     * Decodes a single-byte setting frame (command code 99).
     * A 1-byte payload is stored as the threshold;
     * any other length reports 0x58.
     */
    private void decodeSingleFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            dev.address = rawFrame.getAddress();
            dev.threshold = data[0];
            onStateChanged(dev);
            onCommand(function_code, (byte)16);
        } else {
            onCommand(function_code, (byte)88);
        }
    }

    /**
     * Decodes a simple acknowledgement frame (command code 102).
     * Same payload structure as {@link #decodeSimpleFrame}.
     */
    private void decodeSimpleFrameS(RawFrame rawFrame) {
        decodeSimpleFrame(rawFrame);
    }

    /**
     * Decodes a simple acknowledgement frame (command code 103).
     * Same payload structure as {@link #decodeSimpleFrame}.
     */
    private void decodeSimpleFrameT(RawFrame rawFrame) {
        decodeSimpleFrame(rawFrame);
    }

    /**
     * Decodes a block / serial-number frame (command code 104).
     * 12-byte payload is copied into the device serial;
     * 1-byte payload is forwarded as-is; any other length reports 0x58.
     */
    private void decodeBlockFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 12) {
            dev.address = rawFrame.getAddress();
            Arrays.fill(dev.serial, (byte) 0);
            System.arraycopy(data, 0, dev.serial, 0, data.length);
            onStateChanged(dev);
            onCommand(function_code, (byte)16);
        } else {
            if (data.length == 1) {
                onCommand(function_code, data[0]);
            } else {
                onCommand(function_code, (byte)88);
            }
        }
    }

    /**
     * Decodes a simple acknowledgement frame (command code 105).
     * Same payload structure as {@link #decodeSimpleFrame}.
     */
    private void decodeSimpleFrameV(RawFrame rawFrame) {
        decodeSimpleFrame(rawFrame);
    }

    /**
     * Decodes a code / flags frame (command code 106).
     * Payload is 1 byte.  Values in range [0xD0, 0xD3] are stored as the
     * device flags; any other single-byte value is forwarded as-is.
     */
    private void decodeCodeFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            if ((int)(data[0] & 255) >= 208 && (int)(data[0] & 255) <= 211) {
                dev.address = rawFrame.getAddress();
                dev.flags = data[0];
                onStateChanged(dev);
                onCommand(function_code, (byte)16);
            } else {
                onCommand(function_code, data[0]);
            }
        } else {
            onCommand(function_code, (byte)88);
        }
    }

    /**
     * Decodes a single-byte option frame (command code 126).
     * A 1-byte payload is stored as the device option; any other length reports 0x58.
     */
    private void decodeSettingFrame(RawFrame rawFrame) {
        // Decodes the frame by extracting the command code and payload.
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        // Handles the single-byte payload case.
        if (data.length == 1) {
            dev.address = rawFrame.getAddress();
            dev.option = data[0];

            // Notifies listeners that the device state has changed.
            onStateChanged(dev);

            // Dispatches the decoded command result to the command listener.
            onCommand(function_code, (byte)16);
        } else {
            if (data.length == 1) {
                onCommand(function_code, data[0]);
            } else {
                onCommand(function_code, (byte)88);
            }
        }
    }

    /**
     * Decodes a time / timestamp frame (command code -128).
     * 9-byte payload is parsed into a {@link ParsedPacket.TimedValue} and delivered
     * via {@link #onTimedMessage}; 1-byte payload is forwarded as-is;
     * any other length reports 0x58.
     */
    private void decodeTimeFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 9) {
            ParsedPacket.TimedValue tv = new ParsedPacket.TimedValue();

            tv.kind = data[0];
            tv.first = (int)(data[1] & 255) * 256 + (int)(data[2] & 255);
            tv.second = (int)(data[3] & 255) * 256 + (int)(data[4] & 255);
            int total = (int)(data[5] & 255) * 256 * 256 * 256 + (int)(data[6] & 255) * 256 * 256 + (int)(data[7] & 255) * 256 + (int)(data[8] & 255);
            tv.total = total;
            tv.flag = function_code;
            onTimedMessage(tv);
        } else {
            if (data.length == 1) {
                onCommand(function_code, data[0]);
            } else {
                onCommand(function_code, (byte)88);
            }
        }
    }

    /**
     * Decodes a meter-reading data frame with an extra field (command code -127).
     * Like {@link #decodeDataFrame(RawFrame)} but reads the extra field's length
     * from the byte at {@code length - 3}.
     */
    private void decodeDataFrameZ(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            onCommand(function_code, data[0]);
        } else if (data.length < 3) {
            onCommand(function_code, (byte)88);
        } else {
            int dataLength = data.length;
            int extraLength = (int)(data[dataLength - 3] & 255);
            int valueLength = (int)(data[2] & 255) - extraLength - 4;
            if (valueLength < 0 || 7 + valueLength + extraLength > dataLength) {
                onCommand(function_code, (byte)88);
                return;
            }
            this.frameCount++;
            String meterId = ByteStrings.fromBytes(data, 3, 2);
            String reading = ByteStrings.fromBytes(data, 5, valueLength);
            String postfix = ByteStrings.fromBytes(data, 5 + valueLength, 2);
            String extra = ByteStrings.fromBytes(data, 7 + valueLength, extraLength);
            byte state = (byte)((data[dataLength - 2] & 3) + 1);
            int unit = data[dataLength - 1] & 255;
            MeterReading meterRec = new MeterReading();
            meterRec.id = meterId;
            meterRec.tag = postfix;
            meterRec.value = reading;
            meterRec.extra = extra;
            meterRec.extraLength = extraLength;
            meterRec.rate = state;
            meterRec.index = unit;
            meterRec.type = rawFrame.getCommand();
            onReading(meterRec);
            if (this.frameCount == (int)(data[0] & 255) * 256 + (int)(data[1] & 255)) {
                this.frameCount = 0;
                onTertiaryCount((int)(data[0] & 255) * 256 + (int)(data[1] & 255));
            }
        }
    }

    /**
     * Shared handler for acknowledgement frames: a single 0x10 byte updates the
     * device address and fires the state-changed callback.
     */
    private void decodeSimpleFrame(RawFrame rawFrame) {
        byte function_code = rawFrame.getCommand();
        byte[] data = rawFrame.getData();

        if (data.length == 1) {
            if (data[0] == 16) {
                dev.address = rawFrame.getAddress();
                onStateChanged(dev);
                onCommand(function_code, (byte)16);
            } else {
                onCommand(function_code, data[0]);
            }
        } else {
            onCommand(function_code, (byte)88);
        }
    }

    @Override
    public final void update(Observable observable, Object arg) {
        if (arg instanceof RawFrame) {
            dispatchFrame((RawFrame) arg);
        }
    }
}
