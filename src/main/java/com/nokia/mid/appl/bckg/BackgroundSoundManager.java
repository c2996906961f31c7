/*
 * Loads tone sounds, palette-packed sprite frames and an int table from the /res.dat resource,
 * then draws those frames, plays the sounds, and keeps settings and game snapshots in the "BGData"
 * record store. getInstance builds one shared instance; its constructor restores the enabled flag
 * and level first, then parses the resource in a fixed order: sounds, signature 100, frame count,
 * palette, frames, table. Records in the store are told apart by their first byte: 1 marks the
 * settings record and 0 marks a saved game. Exceptions during resource parsing and store access
 * are caught, leaving fields at whatever was set so far.
 */
package com.nokia.mid.appl.bckg;

import com.nokia.mid.appl.bckg.stages.BasicStage;
import com.nokia.mid.appl.bckg.stages.LeveledStage;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class BackgroundSoundManager {

	private Sound[] sounds;
	
	/**
	 * Index of the last sound started by playSound; stopSound sets it to -1, so a second stop does
	 * nothing.
	 */
	private byte currentSoundIndex;

    /**
     * Milliseconds playSound blocks after starting the sound with the same index, so every sound
     * index played needs an entry here.
     */
    private int[] soundDelays = {0, 300, 300, 0, 300, 400, 0, 0};

	/**
	 * Per frame, slot 0 holds the 4444 pixel array, or null for a zero-width frame; slot 1 is
	 * always set to null here.
	 */
	private short[][][] frames;
    
    /**
     * Width at 2*i and height at 2*i+1 for frame i, as stored bytes that drawFrame uses for both
     * size and scanline length.
     */
    private byte[] frameOffsets;
    
    private int savedRecordId;
    
    private boolean enabled;
    
    private byte level;
    
    private static BackgroundSoundManager instance;
    
    /**
     * Integers read from the end of the resource; getIndexTable returns this array itself.
     */
    private int[] indexTable;
    
	private BackgroundSoundManager() {
		loadSettings();
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res.dat"));
			// The sound count is a single byte, widened to short.
			short len = dis.readByte();
			sounds = new Sound[len];
			for (byte i = 0; i < len; i++) {
				int soundDataLength = dis.readShort();
				byte[] data = new byte[soundDataLength];
				dis.readFully(data);
				sounds[i] = new Sound(data, Sound.FORMAT_TONE);
				sounds[i].setGain(128);
			}
			// The resource must declare a signature of 100; any other value aborts loading through
			// the catch below.
			short signature = dis.readShort();
			if (signature != 100) {
				throw new IllegalArgumentException();
			}
			// Each frame then carries its own width and height.
			short frameCount = dis.readShort();
			short[] palette = readPalette(dis);
            frameOffsets = new byte[frameCount * 2];
            frames = new short[frameCount][2][];
			for (int i = 0; i < frameCount; i++) {
				byte currentWidth = (byte) dis.readShort();
				byte currentHeight = (byte) dis.readShort();
                frameOffsets[i * 2] = currentWidth;
                frameOffsets[i * 2 + 1] = currentHeight;
				if (currentWidth != 0) {
					// Pixels are stored two per byte, high nibble first, each nibble an index into
					// the 16-colour palette.
					short[] rgb = new short[currentHeight * currentWidth];
					short offset = 0;
					short byteCount = (short) (currentHeight * currentWidth);
					boolean odd = false;
					// An odd pixel count rounds the byte count up: a 3x3 frame has 9 pixels, so 5
					// bytes are read and only the high nibble of the last is used.
					if (byteCount % 2 == 1) {
						odd = true;
						byteCount++;
					}
					byteCount = (short) (byteCount / 2);
					for (int j = 0; j < byteCount; j++) {
						byte b = dis.readByte();
						rgb[offset] = palette[(b >>> 4) & 0x0f];
						offset++;
						// The break stops a tenth pixel being written past the end of rgb in the
						// odd case.
						if (j == byteCount - 1 && odd) {
							break;
						} else {
                            rgb[offset] = palette[b & 0x0f];
                            offset++;
                        }
					}
					frames[i][0] = rgb;
					frames[i][1] = null;
				} else {
					frames[i][0] = null;
					frames[i][1] = null;
				}
			}
			// Table length is a signed byte followed by that many 4-byte ints.
			byte tableLength = dis.readByte();
			indexTable = new int[tableLength];
			for (int i = 0; i < tableLength; i++) {
				indexTable[i] = dis.readInt();
			}
			dis.close();
		} catch (Exception e) {
		}
	}
	
	//Reads 16 ARGB colors and packs each into 4444 format by keeping the high nibble of every channel
	private short[] readPalette(DataInputStream dis) throws IOException {
		short[] result = new short[16];
		for (int i = 0; i < result.length; i++) {
			int color = dis.readInt();
            // Example: 0xFF336699 keeps nibbles F, 3, 6, 9, giving 0xF369; subtracting 65536
            // leaves the low 16 bits unchanged after the short cast.
            result[i] = (short) ((0 | color >>> 16 & 0xf000 | color >>> 12 & 0x0f00 | color >>> 8 & 0x00f0
                    | color >>> 4 & 0x000f) - 65536);
		}
		return result;
	}
	
	public int[] getIndexTable() {
		return indexTable;
	}

	/**
	 * Synchronized so concurrent first calls construct only one instance, which loads both
	 * settings and resources.
	 */
	public static synchronized BackgroundSoundManager getInstance() {
		if (instance == null) {
			instance = new BackgroundSoundManager();
		}
		return instance;
	}
	
	//Render given element on given graphics object with upper left corner on given coordinates
	public void drawFrame(Graphics g, byte index, int x, int y) {
		if (frames[index][0] != null) {
			// Scanline length equals the frame width, transparency is honoured, no flip or
			// rotation is applied, and 4444 selects the 16-bit ARGB pixel format.
			DirectUtils.getDirectGraphics(g).drawPixels(frames[index][0], true, 0, frameOffsets[index * 2], x, y, frameOffsets[index * 2], frameOffsets[index * 2 + 1], 0, 4444);
		}
	}
	
	/**
	 * Plays the sound once, then sleeps on the caller's thread for its delay; an interrupt just
	 * ends the wait early.
	 */
	public void playSound(byte index) {
        this.currentSoundIndex = index;
		sounds[index].play(1);
		try {
			Thread.sleep(soundDelays[index]);
		} catch (InterruptedException e) {

		}
	}
	
	public void stopSound() {
		if (currentSoundIndex > -1) {
			sounds[currentSoundIndex].stop();
			currentSoundIndex = -1;
		}
	}
	
	private void loadSettings() {
		byte[] data = null;
        // -1 means no settings record was found, so writeSettings will add one.
        savedRecordId = -1;
        try {
            RecordStore rs = RecordStore.openRecordStore("BGData", true);
            //Check if there is corresponding saved record
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            //Enumerate saved records
            //If there is at least one record check its signature for match
            //If no records exist then there is no saved state
            while (re.hasNextElement()) {
                int currentId = re.nextRecordId();
                data = rs.getRecord(currentId);
                // The first record whose first byte is 1 is taken as the settings record; game
                // records start with 0 and are skipped.
                if (data != null && data[0] == 1) {
                    savedRecordId = currentId;
                    break;
                }
            }
            // data still holds the matching record here because the loop breaks on a match.
            if (savedRecordId != -1) {
                //Create input stream and data input stream from extracted saved byte array
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dais = new DataInputStream(bais);
                //skip signature (no need to check it because we already know it)
                dais.readByte();
                //Restore saved state
                enabled = dais.readBoolean();
                // level is only restored from a found record; otherwise it keeps its default of 0.
                level = dais.readByte();
            } else {
            	enabled = false;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        	enabled = false;
        }
	}
	
    /**
     * Persists the current in-memory values; setEnabled and setLevel change memory only, so this
     * must be called to keep them.
     */
    public void saveSettings() {
        writeSettings(enabled, level);
    }
    
	/**
	 * Writes the three bytes 1, enabled, level and stores the new id after an add, so later saves
	 * overwrite the same record.
	 */
	public void writeSettings(boolean enabled, byte level) {
		this.enabled = enabled;
		this.level = level;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(1);
            dos.writeBoolean(enabled);
            dos.writeByte(level);
            byte[] data = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("BGData", true);
            //There is saved record
            //Overwrite values
            if (savedRecordId > -1) {
                rs.setRecord(savedRecordId, data, 0, data.length);
            } else {
                //Create new record
                savedRecordId = rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
	}
    
    public byte[] readRecord(int recordId) {
        byte[] data = null;
        try {
            // Opened without create, so a missing store or bad id returns null instead of creating
            // anything.
            RecordStore rs = RecordStore.openRecordStore("BGData", false);
            data = rs.getRecord(recordId);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }
    
    /**
     * Scans only game records and matches the two type codes in either order, so 0,1 also finds a
     * record saved as 1,0; the last match wins and -1 means none.
     */
    public int findRecordId(byte type1id, byte type2id) {
        int recordId = -1;
        try {
            RecordStore rs = RecordStore.openRecordStore("BGData", true);
            if (rs != null) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                while (re.hasNextElement()) {
                    int currentId = re.nextRecordId();
                    byte[] data = rs.getRecord(currentId);
                    if (data[0] != 0) {
                        continue;
                    }
                    if ((data[1] == type1id && data[2] == type2id) || (data[1] == type2id && data[2] == type1id)) {
                        recordId = currentId;
                    }
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return recordId;
    }
    
    /**
     * A recordId of -1 adds a new record; the id used is returned, or the given id if an exception
     * occurs.
     */
    public int saveRecord(int recordId, Stage player1, Stage player2, long stake, short cubeOwner, byte side, byte first, byte second, byte rolled, byte[] dice, byte[][] cells) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte player1Type = getEntityTypeCode(player1);
        byte player2Type = getEntityTypeCode(player2); 
        try {
	        RecordStore rs = RecordStore.openRecordStore("BGData", true);
            // Layout: 0 marker, two type codes, per-stage extra bytes, stake, cube owner, side,
            // both dice, rolled flag, 4 dice flags, then 28 board rows.
            dos.writeByte(0);
            dos.writeByte(player1Type);
            dos.writeByte(player2Type);
            // These extra bytes vary by stage type: one for type 0 or 1, none for type 2, so
            // readers must check bytes 1 and 2 to find where stake starts.
            writeEntityType(dos, player1);
            writeEntityType(dos, player2);
            dos.writeLong(stake);
            dos.writeShort(cubeOwner);
            dos.writeByte(side);
            dos.writeByte(first);
            dos.writeByte(second);
            dos.writeByte(rolled);
            // dice must hold at least 4 entries.
            for (int i = 0; i < 4; i++) {
            	dos.writeByte(dice[i]);
            }
            writeTable(dos, cells);
            byte[] data = baos.toByteArray();
            //There is saved record
            //Overwrite values
            if (recordId > -1) {
                rs.setRecord(recordId, data, 0, data.length);
            } else {
                //Create new record
                recordId = rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
            return recordId;
        } catch (Exception e) {
        }
        return recordId;
    }

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public byte getLevel() {
		return level;
	}
	
	public void setLevel(byte level) {
		this.level = level;
	}
    
    public void deleteRecord(int recordId) {
        try {
            RecordStore rs = RecordStore.openRecordStore("BGData", false);
            rs.deleteRecord(recordId);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
	
	private void writeTable(DataOutputStream dos, byte[][] list) throws IOException {
		// 28 rows, each written as element 1 then element 0, so every row needs at least two
		// entries.
		for (int i = 0; i < 4 * 7; i++) {
			dos.writeByte(list[i][1]);
			dos.writeByte(list[i][0]);
		}
	}
	
	private void writeEntityType(DataOutputStream dos, Stage stage) throws IOException {
		byte typeCode = getEntityTypeCode(stage);
		switch (typeCode) {
			case 0:
				dos.writeByte(0);
				break;
			case 1:
				// Leveled stages save the manager's current level, not a value taken from the
				// stage.
				dos.writeByte(level);
				break;
			default:
				break;
		}		
	}
	
	private byte getEntityTypeCode(Stage stage) {
		byte typeCode;
		// Any other stage, including null, gets code 2, which writes no extra byte.
		if (stage instanceof BasicStage) {
			typeCode = 0;
		} else if (stage instanceof LeveledStage) {
			typeCode = 1;
		} else {
			typeCode = 2;
		}
		return typeCode;
	}
}
