/*
 * Keeps game progress in two RMS record stores and reads and writes only record 1 of each.
 * saveGame writes a flag byte, the slots matrix and Progress.entryValues to the ZombieBlize store.
 * On request it also writes the running level's counters there and a scene snapshot from
 * GameCanvas.saveState to ZombieBlize_Game. loadGame reads the main record back in the same field
 * order and keeps the flag in hasSavedGame, while loadLevel restores the scene separately through
 * GameCanvas.loadState. The store methods catch their exceptions, report failure as false and
 * close what they opened in finally.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import com.valvotia.res.ResourceManager;

public class SaveManager
{
  /**
   * One row of four ints per level, filled by resetSlots or loadGame and null until one of them
   * runs.
   */
  public static int[][] slots = null;
  /**
   * Set only by loadGame from the record's first byte, so it stays false until a load succeeds
   * that far.
   */
  private static boolean hasSavedGame;
  
  /**
   * Opening with create set means a first call leaves an empty store behind. The result is true
   * only when at least one record exists, and any failure counts as no save.
   */
  public static boolean hasSaveRecord() {
    RecordStore recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore("ZombieBlize", true);
      if (recordStore == null || recordStore.getNumRecords() <= 0) {
        return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      try {
        if (recordStore != null) {
          recordStore.closeRecordStore();
          recordStore = null;
        } 
      } catch (RecordStoreNotOpenException e) {
        e.printStackTrace();
      } catch (RecordStoreException e) {
        e.printStackTrace();
      } 
    } 
  }

  // Only the first slot starts unlocked.
  public static void resetSlots() {
    // Replaces any loaded progress: one row per level, with every value zero except the first
    // entry of the first row.
    slots = new int[ResourceManager.levelCount][4];
    for (int i = 0; i < slots.length; i++) {
      if (i == 0) {
        slots[i][0] = 1;
        slots[i][1] = 0;
        slots[i][2] = 0;
        slots[i][3] = 0;
      } else {
        slots[i][0] = 0;
        slots[i][1] = 0;
        slots[i][2] = 0;
        slots[i][3] = 0;
      } 
    } 
  }
  
  public static boolean getHasSavedGame() {
    return hasSavedGame;
  }

  // With isSaveProcess set, the running level is stored as well.
  public static boolean saveGame(boolean isSaveProcess) {
    DataOutputStream dataOutputStream = null;
    ByteArrayOutputStream byteArrayOutputStream = null;
    RecordStore recordStore = null;
    DataOutputStream sceneOutput = null;
    RecordStore sceneStore = null;
    try {
      recordStore = RecordStore.openRecordStore("ZombieBlize", true);
      if (recordStore == null) {
        System.out.println("============== No Record ==============");
        return false;
      }  if (recordStore.getNumRecords() <= 0)
        recordStore.addRecord(new byte[] { 0 }, 0, 1); 
      // An empty store got a one-byte placeholder above, so setRecord(1, ...) later has a record
      // to replace; RMS record ids start at 1.
      byteArrayOutputStream = new ByteArrayOutputStream();
      dataOutputStream = new DataOutputStream(byteArrayOutputStream);
      System.out.println("============== Start Save Game ==============");
      if (isSaveProcess) {
        System.out.println("Save process");
        // The leading byte tells loadGame whether level counters follow: 1 with them, 0 without.
        dataOutputStream.writeByte(1);
      } else {
        System.out.println("Save Level");
        dataOutputStream.writeByte(0);
      } 
      // Field order from here on must match loadGame's reads.
      GameUtils.writeIntMatrix(slots, dataOutputStream);
      GameUtils.writeIntArray(Progress.entryValues, dataOutputStream);
      if (isSaveProcess) {
        System.out.println("============== Start Save Level ==============");
        // Six ints and then the mode as a single byte; loadGame reads them back in this order, but
        // only when the flag byte is 1.
        dataOutputStream.writeInt(GameCanvas.levelIndex);
        dataOutputStream.writeInt(GameCanvas.coins);
        dataOutputStream.writeInt(GameCanvas.score);
        dataOutputStream.writeInt(GameCanvas.waveNumber);
        dataOutputStream.writeInt(GameCanvas.playerHp);
        dataOutputStream.writeInt(GameCanvas.totalWaves);
        dataOutputStream.writeByte(GameCanvas.gameMode);
        // The scene goes in its own store, again as record 1, after the same placeholder step.
        sceneStore = RecordStore.openRecordStore("ZombieBlize_Game", true);
        if (sceneStore.getNumRecords() <= 0)
          sceneStore.addRecord(new byte[] { 0 }, 0, 1); 
        ByteArrayOutputStream sceneBytes = new ByteArrayOutputStream();
        sceneOutput = new DataOutputStream(sceneBytes);
        GameCanvas.saveState(sceneOutput);
        sceneOutput.flush();
        byte[] record = sceneBytes.toByteArray();
        sceneStore.setRecord(1, record, 0, record.length);
        System.out.println("============== Save Level Success ==============");
      } 
      dataOutputStream.flush();
      byte[] savedData = byteArrayOutputStream.toByteArray();
      recordStore.setRecord(1, savedData, 0, savedData.length);
      System.out.println("============== Save Game Success ==============");
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      try {
        // Each stream and store is closed only if it was opened; errors while closing are ignored
        // and leave the returned result unchanged.
        if (dataOutputStream != null) {
          dataOutputStream.close();
          dataOutputStream = null;
        } 
        if (recordStore != null) {
          recordStore.closeRecordStore();
          recordStore = null;
        } 
        if (sceneOutput != null) {
          sceneOutput.close();
          sceneOutput = null;
        } 
        if (sceneStore != null) {
          sceneStore.closeRecordStore();
          sceneStore = null;
        } 
      } catch (IOException iOException) {
      
      } catch (RecordStoreNotOpenException recordStoreNotOpenException) {
      
      } catch (RecordStoreException recordStoreException) {}
    } 
  }
  
  public static boolean loadLevel() {
    DataInputStream dataInputStream = null;
    RecordStore recordStore = null;
    try {
      // Reads the scene store that saveGame(true) fills; because create is set, a store that never
      // existed comes back empty and yields false.
      recordStore = RecordStore.openRecordStore("ZombieBlize_Game", true);
      if (recordStore == null || recordStore.getNumRecords() <= 0) {
        System.out.println("============== No Record ==============");
        return false;
      } 
      byte[] record = recordStore.getRecord(1);
      dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
      System.out.println("----- Load Scense Record -----");
      // GameCanvas.loadState must read exactly what saveState wrote.
      GameCanvas.loadState(dataInputStream);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      try {
        if (recordStore != null) {
          recordStore.closeRecordStore();
          recordStore = null;
        } 
        if (dataInputStream != null) {
          dataInputStream.close();
          dataInputStream = null;
        } 
      } catch (Exception exception) {}
    } 
  }

  public static boolean loadGame() {
    DataInputStream dataInputStream = null;
    RecordStore recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore("ZombieBlize", true);
      if (recordStore == null || recordStore.getNumRecords() <= 0) {
        System.out.println("============== No Record ==============");
        return false;
      } 
      byte[] record = recordStore.getRecord(1);
      dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
      System.out.println("============== Start Load Game ==============");
      // Only a first byte of 1 counts as a saved level.
      hasSavedGame = (dataInputStream.readByte() == 1);
      System.out.println("==  Has uncompleted game ==");
      slots = GameUtils.readIntMatrix(dataInputStream);
      Progress.entryValues = GameUtils.readIntArray(dataInputStream);
      if (hasSavedGame) {
        // Level counters are read only when the flag says they were written; otherwise the current
        // GameCanvas values stay.
        GameCanvas.levelIndex = dataInputStream.readInt();
        GameCanvas.coins = dataInputStream.readInt();
        GameCanvas.score = dataInputStream.readInt();
        GameCanvas.waveNumber = dataInputStream.readInt();
        GameCanvas.playerHp = dataInputStream.readInt();
        GameCanvas.totalWaves = dataInputStream.readInt();
        GameCanvas.gameMode = dataInputStream.readByte();
      } 
      System.out.println("==============  Load Game Success ==============");
      return true;
    } catch (Exception e) {
      // Any read failure, such as a record shorter than the expected fields, returns false.
      return false;
    } finally {
      try {
        if (recordStore != null) {
          recordStore.closeRecordStore();
          recordStore = null;
        } 
        if (dataInputStream != null) {
          dataInputStream.close();
          dataInputStream = null;
        } 
      } catch (Exception exception) {}
    } 
  }
}
