/*
 * Prebuilt command frames for a reader. Each frame starts with the 0xAA header byte, written as
 * its signed value -86, followed by the low byte of a Command code. Most frames carry two more
 * bytes whose values differ per command; some hold only the header and the code. Command codes are
 * also grouped into start, search-start and stop lists, and there are four five-entry timing
 * tables. Six frames have public getters, and these return the shared arrays themselves.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReaderCommands {
    /**
     * -86 is 0xAA: 0xAA is 170, and 170 - 256 = -86 as a signed Java byte, the same header value
     * FrameReaderTask scans for. The (byte) cast keeps only the low 8 bits of each code, so a code
     * above 255 would wrap. Every Command constant named here is resolved during ReaderCommands'
     * static initialisation, the first time the class is used.
     */
    private static final byte[] setHidCarrierReturnFrame = { -86, (byte) Command.SET_HID_CARRIER_RETURN.getCode(), 0, 1 };
    private static final byte[] getHidCarrierReturnFrame = { -86, (byte) Command.GET_HID_CARRIER_RETURN.getCode(), 0, 0 };
    /**
     * Ends after the command byte, so it is two bytes long, where most frames here are four.
     */
    private static final byte[] setBluetoothPinCodeFrame = { -86, (byte) Command.SET_BLUETOOTH_PIN_CODE.getCode() };
    private static final byte[] setSpecialModeFrame = { -86, (byte) Command.SET_SPECIAL_MODE.getCode(), 0, 1 };
    private static final byte[] setGpioConfigurationFrame = { -86, (byte) Command.SET_GPIO_CONFIGURATION.getCode(), 0, 3 };
    /**
     * Most get frames end 0, 0. The exceptions are GPIO configuration, RFID profile parameters,
     * LED control, communication baudrate and antenna configuration, whose get frames end in a
     * non-zero byte.
     */
    private static final byte[] getGpioConfigurationFrame = { -86, (byte) Command.GET_GPIO_CONFIGURATION.getCode(), 0, 1 };
    private static final byte[] setHidSingleModeOutputFrame = { -86, (byte) Command.SET_HID_SINGLE_MODE_OUTPUT.getCode(), 0,
	    5 };
    private static final byte[] getHidSingleModeOutputFrame = { -86, (byte) Command.GET_HID_SINGLE_MODE_OUTPUT.getCode(), 0,
	    0 };
    private static final byte[] setHidSingleModeSeparatorFrame = {
	    -86,
	    (byte) Command.SET_HID_SINGLE_MODE_SEPARATOR.getCode(), 0, 1 };
    private static final byte[] getHidSingleModeSeparatorFrame = {
	    -86,
	    (byte) Command.GET_HID_SINGLE_MODE_SEPARATOR.getCode(), 0, 0 };
    private static final byte[] setHidMultipleModeSeparatorFrame = {
	    -86,
	    (byte) Command.
		    SET_HID_MULTIPLE_MODE_SEPARATOR.getCode(), 0,
	    1 };
    private static final byte[] getHidMultipleModeSeparatorFrame = {
	    -86,
	    (byte) Command.
		    GET_HID_MULTIPLE_MODE_SEPARATOR.getCode(), 0,
	    0 };
    private static final byte[] setRfidConfigurationFrame = {
	    -86, (byte) Command.SET_RFID_CONFIGURATION.getCode(), 0, 5 };
    private static final byte[] getRfidConfigurationFrame = {
	    -86, (byte) Command.GET_RFID_CONFIGURATION.getCode(), 0, 0 };
    private static final byte[] setRfidProfileFrame = { -86, (byte) Command.SET_RFID_PROFILE.getCode(), 0, 1 };
    private static final byte[] getRfidProfileFrame = { -86, (byte) Command.GET_RFID_PROFILE.getCode(), 0, 0 };
    private static final byte[] eraseTagListFrame = { -86, (byte) Command.ERASE_TAG_LIST.getCode(), 0, 0 };
    private static final byte[] startInventoryFrame = { -86, (byte) Command.START_INVENTORY.getCode(), 0, 0 };
    /**
     * Has its own frame and getter, but only START_INVENTORY, not the v2 code, appears in
     * startCommandCodes.
     */
    private static final byte[] startInventoryV2Frame = { -86, (byte) Command.START_INVENTORY_v2.getCode(), 0, 0 };
    private static final byte[] stopOperationFrame = { -86, (byte) Command.STOP_OPERATION.getCode(), 0, 0 };
    private static final byte[] getFirmwareVersionFrame = { -86, (byte) Command.GET_FIRMWARE_VERSION.getCode(), 0, 0 };
    private static final byte[] getInformationFrame = { -86, (byte) Command.GET_INFORMATION.getCode(), 0, 0 };
    private static final byte[] getConfigurationFrame = { -86, (byte) Command.GET_CONFIGURATION.getCode(), 0, 0 };
    private static final byte[] setConfigurationFrame = { -86, (byte) Command.SET_CONFIGURATION.getCode(), 0, 7 };
    private static final byte[] getRfidProfileParametersFrame = {
	    -86, (byte) Command.GET_RFID_PROFILE_PARAMETERS.getCode(), 0, 1 };
    /**
     * Apart from the FIFO write frame and the later SL900A start and stop inventory frames, the
     * GEN2_IDS_SL900A frames end in values from 26 to 50. That is well above the 0 to 7 of most
     * configuration frames.
     */
    private static final byte[] gen2Sl900aAccessFifoStatusFrame = {
	    -86, (byte) Command.GEN2_IDS_SL900A_ACCESS_FIFO_STATUS.getCode(), 0,
	    26 };
    private static final byte[] gen2Sl900aAccessFifoReadFrame = {
	    -86, (byte) Command.GEN2_IDS_SL900A_ACCESS_FIFO_READ.getCode(), 0,
	    27 };
    /**
     * The only SL900A frame that stops after the command byte; it is two bytes long.
     */
    private static final byte[] gen2Sl900aAccessFifoWriteFrame = {
	    -86,
	    (byte) Command.GEN2_IDS_SL900A_ACCESS_FIFO_WRITE.getCode() };
    private static final byte[] gen2Sl900aGetBatteryLevelFrame = {
	    -86, (byte) Command.GEN2_IDS_SL900A_GET_BATTERY_LEVEL.getCode(), 0,
	    27 };
    private static final byte[] gen2Sl900aGetCalibrationDataFrame = {
	    -86, (byte) Command.GEN2_IDS_SL900A_GET_CALIBRATION_DATA.getCode(),
	    0, 26 };
    private static final byte[] gen2Sl900aGetLogStateFrame = {
	    -86, (byte) Command.GEN2_IDS_SL900A_GET_LOG_STATE.getCode(), 0, 26 };
    private static final byte[] gen2Sl900aGetMeasurementSetupFrame = {
	    -86, (byte) Command.GEN2_IDS_SL900A_GET_MEASUREMENT_SETUP.getCode(),
	    0, 26 };
    private static final byte[] gen2Sl900aGetSensorValueFrame = {
	    -86, (byte) Command.GEN2_IDS_SL900A_GET_SENSOR_VALUE.getCode(), 0, 27 };
    private static final byte[] gen2Sl900aEndLogFrame = { -86,
	    (byte) Command.GEN2_IDS_SL900A_END_LOG.getCode(), 0,
	    26 };
    private static final byte[] gen2Sl900aInitializeFrame = {
	    -86, (byte) Command.GEN2_IDS_SL900A_INITIALIZE.getCode(), 0, 33 };
    /**
     * Its final byte, 50, is the largest trailing value of any frame here.
     */
    private static final byte[] gen2Sl900aSetCalibrationDataFrame = {
	    -86, (byte) Command.GEN2_IDS_SL900A_SET_CALIBRATION_DATA.getCode(),
	    0, 50 };
    private static final byte[] gen2Sl900aSetLogLimitFrame = { -86,
	    (byte) Command.GEN2_IDS_SL900A_SET_LOG_LIMIT.getCode(), 0,
	    34 };
    private static final byte[] gen2Sl900aSetLogModeFrame = {
	    -86, (byte) Command.GEN2_IDS_SL900A_SET_LOG_MODE.getCode(), 0, 34 };
    private static final byte[] gen2Sl900aSetPasswordFrame = {
	    -86, (byte) Command.GEN2_IDS_SL900A_SET_PASSWORD.getCode(), 0, 31 };
    private static final byte[] gen2Sl900aSetShelfLifeFrame = {
	    -86, (byte) Command.GEN2_IDS_SL900A_SET_SHELF_LIFE.getCode(), 0,
	    45 };
    private static final byte[] gen2Sl900aSetSfeParametersFrame = {
	    -86, (byte) Command.GEN2_IDS_SL900A_SET_SFE_PARAMETERS.getCode(), 0,
	    36 };
    private static final byte[] gen2Sl900aStartLogFrame = {
	    -86, (byte) Command.GEN2_IDS_SL900A_START_LOG.getCode(), 0, 26 };
    private static final byte[] setSlaveOrMasterModeFrame = {
	    -86, (byte) Command.SET_SLAVE_OR_MASTER_MODE.getCode(), 0, 1 };
    private static final byte[] setInventoryModeFrame = { -86, (byte) Command.SET_INVENTORY_MODE.getCode(), 0, 1 };
    private static final byte[] getBatteryLevelFrame = { -86, (byte) Command.GET_BATTERY_LEVEL.getCode(), 0, 0 };
    private static final byte[] getProductNameFrame = { -86, (byte) Command.GET_PRODUCT_NAME.getCode(), 0, 0 };
    private static final byte[] triggerBootloaderFrame = { -86, (byte) Command.TRIGGER_BOOTLOADER.getCode(), 0, 0 };
    /**
     * Two bytes long, while its getProductName counterpart has the usual four.
     */
    private static final byte[] setProductNameFrame = { -86, (byte) Command.SET_PRODUCT_NAME.getCode() };
    /**
     * The two search-tag frames end 0, 12 and 0, 24. Their codes, together with
     * START_SEARCH_TAG_LIST, whose frame has only two bytes, make up searchStartCommandCodes.
     */
    private static final byte[] startSearchTagFrame = { -86, (byte) Command.START_SEARCH_TAG.getCode(), 0, 12 };
    private static final byte[] startSearchTagWithMaskFrame = {
	    -86, (byte) Command.START_SEARCH_TAG_WITH_MASK.getCode(), 0, 24 };
    private static final byte[] startSingleBarcodeFrame = { -86, (byte) Command.START_SINGLE_BARCODE.getCode(), 0,
	    0 };
    /**
     * The multiple-barcode start is not in startCommandCodes; only the single-barcode start is.
     */
    private static final byte[] startMultipleBarcodeFrame = {
	    -86, (byte) Command.START_MULTIPLE_BARCODE.getCode(), 0, 0 };
    /**
     * Unlike most other SL900A frames, the start and stop inventory frames end 0, 0. Their codes
     * appear in startCommandCodes and stopCommandCodes.
     */
    private static final byte[] gen2Sl900aStartInventoryFrame = {
	    -86, (byte) Command.GEN2_IDS_SL900A_START_INVENTORY.getCode(), 0,
	    0 };
    private static final byte[] gen2Sl900aStopInventoryFrame = {
	    -86, (byte) Command.GEN2_IDS_SL900A_STOP_INVENTORY.getCode(), 0,
	    0 };
    private static final byte[] stopBarcodeFrame = { -86, (byte) Command.STOP_BARCODE.getCode(), 0, 0 };
    private static final byte[] setCommunicationModeFrame = {
	    -86, (byte) Command.SET_COMMUNICATION_MODE.getCode(), 0, 1 };
    private static final byte[] getCommunicationModeFrame = {
	    -86, (byte) Command.GET_COMMUNICATION_MODE.getCode(), 0, 0 };
    private static final byte[] setConfigSoundFrame = { -86, (byte) Command.SET_CONFIG_SOUND.getCode(), 0, 1 };
    private static final byte[] getConfigSoundFrame = { -86, (byte) Command.GET_CONFIG_SOUND.getCode(), 0, 0 };
    private static final byte[] setRegionUhfFrame = { -86, (byte) Command.SET_REGION_UHF.getCode(), 0, 1 };
    private static final byte[] getRegionUhfFrame = { -86, (byte) Command.GET_REGION_UHF.getCode(), 0, 0 };
    private static final byte[] setChangeAntennaFrame = { -86, (byte) Command.SET_CHANGE_ANTENNA.getCode(), 0, 1 };
    private static final byte[] getChangeAntennaFrame = { -86, (byte) Command.GET_CHANGE_ANTENNA.getCode(), 0, 0 };
    /**
     * The LED control set frame ends 0, 2 and its get frame ends 0, 1, so neither follows the
     * usual 0, 0 pattern of get frames.
     */
    private static final byte[] setLedControlFrame = { -86, (byte) Command.SET_LED_CONTROL.getCode(), 0, 2 };
    private static final byte[] getLedControlFrame = { -86, (byte) Command.GET_LED_CONTROL.getCode(), 0, 1 };
    private static final byte[] setCommunicationBaudrateFrame = {
	    -86, (byte) Command.SET_COMMUNICATION_BAUDRATE.getCode(), 0, 2 };
    private static final byte[] getCommunicationBaudrateFrame = {
	    -86, (byte) Command.GET_COMMUNICATION_BAUDRATE.getCode(), 0, 1 };
    private static final byte[] setButtonConfigFrame = { -86, (byte) Command.SET_BUTTON_CONFIG.getCode(), 0, 1 };
    private static final byte[] getButtonConfigFrame = { -86, (byte) Command.GET_BUTTON_CONFIG.getCode(), 0, 0 };
    /**
     * Two bytes long, while eraseTagListFrame has four.
     */
    private static final byte[] eraseTagSelectionFrame = { -86, (byte) Command.ERASE_TAG_SELECTION.getCode() };
    private static final byte[] getKeyboardTypeFrame = { -86, (byte) Command.GET_KEYBOARD_TYPE.getCode(), 0, 0 };
    private static final byte[] setKeyboardTypeFrame = { -86, (byte) Command.SET_KEYBOARD_TYPE.getCode(), 0, 1 };
    private static final byte[] getSerialNumberFrame = { -86, (byte) Command.GET_SERIAL_NUMBER.getCode(), 0, 0 };
    private static final byte[] getBufferContentsFrame = { -86, (byte) Command.GET_BUFFER_CONTENTS.getCode(), 0, 0 };
    private static final byte[] startSearchTagListFrame = { -86, (byte) Command.START_SEARCH_TAG_LIST.getCode() };
    private static final byte[] pingFrame = { -86, (byte) Command.PING.getCode(), 0, 0 };
    private static final byte[] getButtonStatusFrame = { -86, (byte) Command.GET_BUTTON_STATUS.getCode(), 0, 0 };
    private static final byte[] setDeviceResetFrame = { -86, (byte) Command.SET_DEVICE_RESET.getCode(), 0, 0 };
    private static final byte[] setConfigSensorFrame = { -86, (byte) Command.SET_CONFIG_SENSOR.getCode(), 0, 1 };
    private static final byte[] getConfigSensorFrame = { -86, (byte) Command.GET_CONFIG_SENSOR.getCode(), 0, 0 };
    private static final byte[] setInventoryBufferFrame = { -86, (byte) Command.SET_INVENTORY_BUFFER.getCode(), 0, 1 };
    private static final byte[] getInventoryBufferFrame = { -86, (byte) Command.GET_INVENTORY_BUFFER.getCode(), 0, 0 };
    private static final byte[] beepRequestFrame = { -86, (byte) Command.BEEP_REQUEST.getCode(), 0, 0 };
    private static final byte[] getTemperatureFrame = { -86, (byte) Command.GET_TEMPERATURE.getCode(), 0, 0 };
    private static final byte[] getSensorSensitivityFrame = {
	    -86, (byte) Command.GET_SENSOR_SENSITIVITY.getCode(), 0, 0 };
    private static final byte[] setSensorSensitivityFrame = {
	    -86, (byte) Command.SET_SENSOR_SENSITIVITY.getCode(), 0, 1 };
    /**
     * The select-filter set frame stops after the command byte, while its get counterpart has four
     * bytes.
     */
    private static final byte[] gen2SetSelectFilterFrame = { -86, (byte) Command.GEN2_SET_SELECT_FILTER.getCode() };
    private static final byte[] gen2GetSelectFilterFrame = { -86, (byte) Command.GEN2_GET_SELECT_FILTER.getCode(), 0,
	    0 };
    /**
     * These eight frames, continuous and unitary read, write, kill and lock, all stop after the
     * command byte.
     */
    private static final byte[] gen2ContinuousReadFrame = {
	    -86, (byte) Command.GEN2_CONTINUOUS_READ_OPERATION.getCode() };
    private static final byte[] gen2ContinuousWriteFrame = {
	    -86, (byte) Command.GEN2_CONTINUOUS_WRITE_OPERATION.getCode() };
    private static final byte[] gen2ContinuousKillFrame = {
	    -86, (byte) Command.GEN2_CONTINUOUS_KILL_OPERATION.getCode() };
    private static final byte[] gen2ContinuousLockFrame = {
	    -86, (byte) Command.GEN2_CONTINUOUS_LOCK_OPERATION.getCode() };
    private static final byte[] gen2UnitaryReadFrame = { -86, (byte) Command.GEN2_UNITARY_READ_OPERATION.getCode() };
    private static final byte[] gen2UnitaryWriteFrame = {
	    -86, (byte) Command.GEN2_UNITARY_WRITE_OPERATION.getCode() };
    private static final byte[] gen2UnitaryKillFrame = { -86, (byte) Command.GEN2_UNITARY_KILL_OPERATION.getCode() };
    private static final byte[] gen2UnitaryLockFrame = { -86, (byte) Command.GEN2_UNITARY_LOCK_OPERATION.getCode() };
    private static final byte[] getHidModeFrame = { -86, (byte) Command.GET_HID_MODE.getCode(), 0, 0 };
    private static final byte[] setHidModeFrame = { -86, (byte) Command.SET_HID_MODE.getCode(), 0, 1 };
    private static final byte[] setEpcSizeAndBufferSizeFrame = {
	    -86, (byte) Command.SET_EPC_SIZE_AND_BUFFER_SIZE.getCode(), 0, 2 };
    private static final byte[] getEpcSizeAndBufferSizeFrame = {
	    -86, (byte) Command.GET_EPC_SIZE_AND_BUFFER_SIZE.getCode(), 0, 0 };
    private static final byte[] getZoneUhfFrame = { -86, (byte) Command.GET_ZONE_UHF.getCode(), 0, 0 };
    private static final byte[] setZoneUhfFrame = { -86, (byte) Command.SET_ZONE_UHF.getCode(), 0, 1 };
    private static final byte[] getWritePowerFrame = { -86, (byte) Command.GET_WRITE_POWER.getCode(), 0, 0 };
    private static final byte[] setWritePowerFrame = { -86, (byte) Command.SET_WRITE_POWER.getCode(), 0, 2 };
    /**
     * The single, masked and multiple tag search frames are two bytes long.
     */
    private static final byte[] searchSingleTagFrame = { -86, (byte) Command.SEARCH_SINGLE_TAG.getCode() };
    private static final byte[] searchSingleTagWithMaskFrame = {
	    -86, (byte) Command.SEARCH_SINGLE_TAG_WITH_MASK.getCode() };
    private static final byte[] searchMultipleTagFrame = { -86, (byte) Command.SEARCH_MULTIPLE_TAG.getCode() };
    private static final byte[] getChannelFrame = { -86, (byte) Command.GET_CHANNEL.getCode(), 0, 0 };
    private static final byte[] setChannelFrame = { -86, (byte) Command.SET_CHANNEL.getCode(), 0, 1 };
    private static final byte[] getFrequencyListFrame = { -86, (byte) Command.GET_FREQUENCY_LIST.getCode(), 0, 0 };
    /**
     * The antenna configuration set frame ends 0, 6 and its get frame ends 0, 2.
     */
    private static final byte[] setAntennaConfigurationFrame = {
	    -86, (byte) Command.SET_ANTENNA_CONFIGURATION.getCode(), 0, 6 };
    private static final byte[] getAntennaConfigurationFrame = {
	    -86, (byte) Command.
		    GET_ANTENNA_CONFIGURATION.getCode(), 0, 2 };
    private static final byte[] setSensorReadTimeFrame = {
	    -86, (byte) Command.SET_SENSOR_READ_TIME.getCode(), 0, 1 };
    private static final byte[] getSensorReadTimeFrame = {
	    -86, (byte) Command.GET_SENSOR_READ_TIME.getCode(), 0, 0 };
    /**
     * Holds Byte objects, so lookups must pass a byte. contains((byte) code) boxes to Byte and can
     * match, but contains(code) with an int boxes to Integer and never equals a Byte. Entries use
     * the same (byte) cast as the frames, so each matches the second byte of its frame. The field
     * is final, but the ArrayList is mutable, so adding or removing entries changes it for every
     * user.
     */
    public static final List<Byte> startCommandCodes = new ArrayList<Byte>(Arrays.asList(new Byte[] {
	    Byte.valueOf((byte) Command.START_INVENTORY.getCode()), Byte.valueOf((byte) Command.START_SINGLE_BARCODE.getCode()),
	    Byte.valueOf((byte) Command.GEN2_IDS_SL900A_START_INVENTORY.getCode()) }));
    /**
     * Follows the same Byte lookup rule and mutability as startCommandCodes.
     */
    public static final List<Byte> searchStartCommandCodes = new ArrayList<Byte>(
	    Arrays.asList(
		    new Byte[] { Byte.valueOf((byte) Command.START_SEARCH_TAG.getCode()),
			    Byte.valueOf((byte) Command.START_SEARCH_TAG_LIST.getCode()),
			    Byte.valueOf((byte) Command.START_SEARCH_TAG_WITH_MASK.getCode()) }));
    /**
     * Membership is tested on the low byte of each code, the same way as the two start lists.
     */
    public static final List<Byte> stopCommandCodes = new ArrayList<Byte>(Arrays.asList(new Byte[] {
	    Byte.valueOf((byte) Command.STOP_OPERATION.getCode()),
	    Byte.valueOf((byte) Command.
		    GEN2_IDS_SL900A_STOP_INVENTORY.getCode()),
	    Byte.valueOf((byte) Command.STOP_BARCODE.getCode()) }));
    /**
     * The four tables share entries 2, 4 and 5 (255, 4, 250). They differ only in the first entry
     * (2600, 2300, 2700, 1300) and the third (0 or 1). They are public mutable arrays, so writing
     * one element changes it for every later reader.
     */
    public static final int[] defaultTimingParams = { 2600, 255, 0, 4, 250 };
    public static final int[] alternateTimingParams = { 2300, 255, 1, 4, 250 };
    public static final int[] fastTimingParams = { 2700, 255, 1, 4, 250 };
    public static final int[] slowTimingParams = { 1300, 255, 0, 4, 250 };

    /**
     * Returns the shared constant array itself, not a copy. Callers must not write into it, or
     * every later caller sees the change; the same rule holds for all six getters.
     */
    public static byte[] getEraseTagListFrame() {
	return eraseTagListFrame;
    }

    public static byte[] getStartInventoryV2Frame() {
	return startInventoryV2Frame;
    }

    public static byte[] getStopOperationFrame() {
	return stopOperationFrame;
    }

    public static byte[] getSetConfigurationFrame() {
	return setConfigurationFrame;
    }

    public static byte[] getSetConfigSoundFrame() {
	return setConfigSoundFrame;
    }

    public static byte[] getPingFrame() {
	return pingFrame;
    }
}
