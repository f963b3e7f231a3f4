package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.dalritia.AppUtils;
import com.dalritia.DebugLog;

/**
 * Stores data messages.
 */
public final class MessageStore
{
	private MessageComponent changeListener;
	/**
	 * Upper bound on kept messages. addMessage drops the oldest one once the list grows past it.
	 */
	private static int maxMessages = 100;
	private static String messageStoreName = "dalritia_messaging";
	private static String syncStoreName = "dalritia_messaging_sync";
	/**
	 * Record ids in the sync store: 2 holds deleted keys and 3 holds read keys. saveSyncData only
	 * replaces records, so loadSyncData must have created both first.
	 */
	private int deletedRecordId = 2;
	private int readRecordId = 3;
	private Vector deletedIds;
	private Vector readIds;
	private Vector messages;
	private Hashtable messagesById;
	/**
	 * Kept in step with the list by loadMessages, addMessage, markRead and deleteMessage. It is
	 * never recomputed from the list.
	 */
	private int unreadCount = 0;

	/**
	 * Default constructor
	 */
	public MessageStore() {
		deletedIds = new Vector();
		readIds = new Vector();
		messages = new Vector();
		messagesById = new Hashtable();
	}

	/**
	 * Loads the stored messages from the RMS.
	 * @return true if able to be read and deserialized, false otherwise
	 */
	public final boolean loadMessages() {
		DebugLog.log("RS: Start loading messages");
		// When the version check fails, the whole store is deleted and its version record
		// rewritten, so records in an older layout are never restored.
		if (!AppUtils.shouldUpdateVersion(messageStoreName, "2.0.8")) {
			//removing old version of message data
			DebugLog.log("Messaging record store is in an old format.  Deleting!");
			try {
				RecordStore.deleteRecordStore(messageStoreName);
			} catch (RecordStoreNotFoundException rsnfe) {
				rsnfe.printStackTrace();
			} catch (RecordStoreException rse) {
				rse.printStackTrace();
			}
			AppUtils.saveVersionRecord(messageStoreName);
		}
		
		RecordStore rs = null;
		
		try {
			rs = RecordStore.openRecordStore(messageStoreName, true);
			
			// check if there are any messages in the recordstore
			if ((rs.getNumRecords() <= 1)) {
				DebugLog.log("No Saved Messages");
				return false;
			} else {
				DebugLog.debug("RS: Enum started");
				ServerMessage message;
				RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
				while (enumeration.hasNextElement()) {
					int recordId = enumeration.nextRecordId();	
					if (recordId != 1) {
						message = new ServerMessage();
						// The record id stays with the message. markRead and deleteMessage address
						// the stored record by it.
						message.restore(rs.getRecord(recordId), recordId);
						messages.addElement(message);
						messagesById.put(message.getKey(), message);
						if (!message.isRead()) {
							unreadCount++;
						}
					}
				}
				
				enumeration.destroy();
			}
		} catch (Exception e) {
			DebugLog.log("Load Pending Exception:" + e.getClass());
			e.printStackTrace();
			// One bad record ends the load, but messages restored before it stay in the lists.
			return false;
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}

	/**
	 * Gets the synced set of deleted, read messages.
	 * @return true if able to be read and deserialized, false otherwise
	 */
	public final boolean loadSyncData() {
		if (!AppUtils.shouldUpdateVersion(syncStoreName, "2.0.0")) {
			//removing old version of sync data
			DebugLog.log("Messaging sync store is in an old format.  Deleting!");
			try {
				RecordStore.deleteRecordStore(syncStoreName);
			} catch (RecordStoreNotFoundException rsnfe) {
				rsnfe.printStackTrace();
			} catch (RecordStoreException rse) {
				rse.printStackTrace();
			}
			AppUtils.saveVersionRecord(syncStoreName);
		}
		
		RecordStore rs = null;
		
		try {
			rs = RecordStore.openRecordStore(syncStoreName, true);
			
			// check if the sync records exist
			if ((rs.getNumRecords() < 3)) {
				//blank default records
				while (rs.getNumRecords() < 3) {
					rs.addRecord(new byte[]{}, 0, 0);
				}
				return false;
			} else {
				DebugLog.debug("RS: Enum started");
				
				byte[] deletedBytes = rs.getRecord(deletedRecordId);
				// A record with no data reads back as null, so a blank default record is skipped.
				if (deletedBytes != null) {
					ByteArrayInputStream byteArrayIn = new ByteArrayInputStream(deletedBytes); 
					DataInputStream deletedDataIn = new DataInputStream(byteArrayIn); 
					
					// Layout, matching saveSyncData: an int count followed by that many UTF
					// strings.
					int numDeleted = deletedDataIn.readInt();
					for (int index = 0; index < numDeleted; index++) {
						deletedIds.addElement(deletedDataIn.readUTF());
					}
				}
				
				byte[] readBytes = rs.getRecord(readRecordId);
				if (readBytes != null) {
					ByteArrayInputStream byteArrayIn = new ByteArrayInputStream(readBytes); 
					DataInputStream readDataIn = new DataInputStream(byteArrayIn); 
					
					int numRead = readDataIn.readInt();
					for (int index = 0; index < numRead; index++) {
						readIds.addElement(readDataIn.readUTF());
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log("Load Pending Exception:" + e.getClass());
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}

	/**
	 * Saves the synced records.
	 */
	private void saveSyncData() {
		byte[] infoBytes;
		byte[] readInfoBytes;
		
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(syncStoreName, true);
			
			ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteArrayOut);
			int len = deletedIds.size();
			dataOut.writeInt(len);
			
			for (int index = 0; index < len; index++) {
				dataOut.writeUTF((String)deletedIds.elementAt(index));
			}
			
			infoBytes = byteArrayOut.toByteArray();
			DebugLog.debug("Adding deleted sync data");
			rs.setRecord(deletedRecordId, infoBytes, 0, infoBytes.length);
			
			byteArrayOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteArrayOut);
			len = readIds.size();
			dataOut.writeInt(len);
			for (int index = 0; index < len; index++) {
				dataOut.writeUTF((String)readIds.elementAt(index));
			}
			
			readInfoBytes = byteArrayOut.toByteArray();
			
			DebugLog.debug("Adding read sync data");
			rs.setRecord(readRecordId, readInfoBytes, 0, readInfoBytes.length);			
		} catch (Exception e) {
			DebugLog.log("Store message exception: " + e.getClass());
		} finally {
			DebugLog.debug("RS: Closing recordstore");
			try {if (rs != null) rs.closeRecordStore();} catch (Exception e) {}
		}
	}

	/**
	 * Clear all current messages.
	 */
	public final void clearMessages() {
		unreadCount = 0;
		messages.removeAllElements();
		messagesById.clear();
		if (changeListener != null) {
			changeListener.updateCommands();
		}
		
		try {
			// Removes every message record at once; the version record is written again, so the
			// next message is not stored as record 1.
			RecordStore.deleteRecordStore(messageStoreName);
		} catch (RecordStoreNotFoundException rsnfe) {
			rsnfe.printStackTrace();
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		}
		AppUtils.saveVersionRecord(messageStoreName);
	}

	/**
	 * Gets the messages that we have stored.
	 * @return The list of messages.
	 */
	public final Vector getMessages() {
		return messages;
	}

	/**
	 * Handles adding a single message to the message store.
	 * @param messageInfo The message to add.
	 */
	public final void addMessage(ServerMessage messageInfo) {
		// A key already held or deleted before is ignored, so a message synced again after
		// deletion does not come back. Code 500 messages are kept only for scan set type 3 that
		// succeeded. Others are recorded as deleted and rejected from then on.
		if (messagesById.containsKey(messageInfo.getKey()) || deletedIds.contains(messageInfo.getKey())) {
			//don't allow duplicates messages to be added
		} else if (messageInfo.getCode() == 500 && (((ScanSetInfo)messageInfo.getDetails()).getType() != 3 || !((ScanSetInfo)messageInfo.getDetails()).isSuccessful())) {
			//don't store the message, only mark it as deleted
			deletedIds.addElement(messageInfo.getKey());
			saveSyncData();
		} else {
			// Newest first at index 0, so lastElement is the oldest and is what the trim below
			// removes.
			messages.insertElementAt(messageInfo, 0);
			messagesById.put(messageInfo.getKey(), messageInfo);
			if (!messageInfo.isRead()) {
				unreadCount++;
			}
			
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(messageStoreName, true);
				
				byte[] infoBytes = messageInfo.toBytes();
				// If toBytes gives null, nothing is persisted and setNumber is not called.
				if (infoBytes != null) {
					DebugLog.debug("Adding persistent message record");
					//add the record to the store
					int recordId = rs.addRecord(infoBytes, 0, infoBytes.length);
					DebugLog.log("Message ID: " + recordId);
					
					messageInfo.setRecordId(recordId);
				}
	
			} catch (Exception e) {
				DebugLog.log("Store message exception: " + e.getClass());
			} finally {
				DebugLog.debug("RS: Closing recordstore");
				try {if (rs != null) rs.closeRecordStore();} catch (Exception e) {}
			}
			if (changeListener != null) {
				changeListener.updateCommands();
			}
	
			// Each call adds at most one message, so removing one oldest brings the list back to
			// the limit, e.g. 101 to 100.
			if (messages.size() > maxMessages) {
				deleteMessage((ServerMessage)messages.lastElement());
			}
		}
	}

	/**
	 * Marks a single message as read.
	 * @param messageInfo The message to mark.
	 */
	public final void markRead(ServerMessage messageInfo) {
		DebugLog.debug("Marking read.  Current Unread Count:" + unreadCount);
				
		// Only an unread message changes state, so unreadCount and readIds are touched once per
		// message.
		if (!messageInfo.isRead()) {
			unreadCount--;
			messageInfo.markRead(true);
			
			RecordStore rs = null;
			byte[] infoBytes = null;				
			try {
				rs = RecordStore.openRecordStore(messageStoreName, true);					
				infoBytes = messageInfo.toBytes();
				if (infoBytes != null) {
					DebugLog.debug("Setting persistent message record: " + messageInfo.getRecordId());
					// Relies on the record id set by addMessage or by restore.
					rs.setRecord(messageInfo.getRecordId(), infoBytes, 0, infoBytes.length);
				}
			} catch (Exception e) {
				DebugLog.log("Store message exception: " + e.getClass());
			} finally {
				DebugLog.debug("RS: Closing recordstore");
				try {if (rs != null) rs.closeRecordStore();} catch (Exception e) {}
			}
			
			readIds.addElement(messageInfo.getKey());
			saveSyncData();
		}
	}

	/**
	 * Tags all current messages as deleted.
	 */
	public final void markAllDeleted() {
		// Keys are collected before clearMessages empties messagesById. Reversing the two would
		// record no keys.
		for (Enumeration e = messagesById.keys(); e.hasMoreElements();) {
			String messageId = (String)e.nextElement();
			deletedIds.addElement(messageId);
		}
		clearMessages();
		saveSyncData();
	}

	/**
	 * Deletes a single message from the message archive.
	 * @param messageInfo The message to delete.
	 */
	public final void deleteMessage(ServerMessage messageInfo) {
		DebugLog.debug("Marking deleted.  Current Count:" + unreadCount);
		
		if (!messageInfo.isRead()) {
			unreadCount--;
		}
		
		if (messages != null && messageInfo != null) {
			messages.removeElement(messageInfo);
			
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(messageStoreName, true);
				//delete the record from the store
				rs.deleteRecord(messageInfo.getRecordId());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (rs != null) {
						rs.closeRecordStore();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (changeListener != null) {
				changeListener.updateCommands();
			}
		}
		
		// The key is added to deletedIds so that addMessage rejects the message if it arrives
		// again.
		messagesById.remove(messageInfo.getKey());
		deletedIds.addElement(messageInfo.getKey());
		saveSyncData();
	}

	/**
	 * Gets the current number of unread messages.
	 * @return The count of unread messages.
	 */
	public final int getUnreadCount() {
		return unreadCount;
	}

	/**
	 * Sets the message component notified of changes.
	 * @param changeListener the change listener.
	 */
	public final void setChangeListener(MessageComponent changeListener) {
		this.changeListener = changeListener;
	}

	/**
	 * Gets the list of deleted ids.
	 * @return The list of deleted items.
	 */
	public final Vector getDeletedIds() {
		return deletedIds;
	}

	/**
	 * Gets the list of read ids.
	 * @return The list of read items.
	 */
	public final Vector getReadIds() {
		return readIds;
	}

	/**
	 * Clears the list of deleted messages.
	 */
	public final void clearDeletedIds() {
		// Saved at once so the sync store matches the emptied list.
		deletedIds.removeAllElements();
		saveSyncData();
	}

	/**
	 * Clears the list of read messages.
	 */
	public final void clearReadIds() {
		readIds.removeAllElements();
		saveSyncData();
	}
}
