/*
 * Runs the app's network work on one background thread: sending queued outbox uploads, fetching
 * server messages, downloading attachments and showing the mandatory upgrade prompt. The public
 * start methods store an action code in pendingAction under lock. They then either start the
 * thread or wake it. run() performs that action while holding lock, clears the code and waits
 * again. An upload goes through signIn, then initTransfer for each outbox item, then transferFile
 * for each file in chunks, then sendBatch. Each step returns an int where only 200 means success,
 * and caught exceptions become negative codes. The volatile cancelled flag is checked between
 * steps to stop early.
 */
package unnamed;

import com.dalritia.DebugLog;
import com.dalritia.MainMIDlet;
import com.dalritia.MenuCommands;
import com.dalritia.PendingUploadList;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * Extends Thread so one object is both the queue owner and the worker; start() is called on it
 * only when running is false.
 */
public final class UploadManager extends Thread {

	/**
	 * What kind of action is hte upload manager going to try and execute?
	 */
	private int pendingAction;
	
	
	/**
	 * Passed as the last argument to showProgressForm; every start method and the outbox retry
	 * reset it to false first.
	 */
	private boolean shownStatus;
	
	/**
	 * Both queues are read by the worker while it holds lock, and the add methods also take lock,
	 * so adding blocks until any running action finishes.
	 */
	private Vector uploads;			// OutboxItems
	private Vector downloads;		// Attachments
	
	
	/**
	 * Guards the queues and the pending action.
	 */
	private final Object lock;
	
	

	/**
	 * Every progress form, dialog, setting and menu update goes through this object.
	 */
	private MainMIDlet midlet;
	
	/**
	 * Number of files waiting to be sent.
	 */
	private int pendingCount;
	
	/**
	 * Current file being sent
	 */
	private int currentFile;
	
	/**
	 * is the upload being cancelled?
	 */
	private volatile boolean cancelled;
	
    /**
     * Client used for all server calls.
     */
    private ApiClient transferClient;
    
    
    /*
     * Keeps the worker thread alive
     */
    private volatile boolean running;
	
	/**
	 * Static, so a size halved after a network failure in transferFile stays in force for later
	 * files and for every instance until setChunkSizes is called.
	 */
	private static int chunkSize = 100000;
	/**
	 * Floor for the halving in transferFile; the chunk size is never halved below this value.
	 */
	private static int minChunkSize = 12500;
	
	
	/**
	 * Static count of account-key lookups made by refreshAccountKey; once it reaches 2, any later
	 * refresh throws code -8 instead of calling the server.
	 */
	private static int accountKeyRetries = 0;
	
	
	/**
	 * Only stores the collaborators; the worker thread is not started until one of the start
	 * methods is called.
	 */
	public UploadManager(MainMIDlet arMIDlet, ApiClient client) {
		
		pendingAction = -1;
		shownStatus = false;
		uploads = new Vector(3);
		downloads = new Vector(3);
		lock = new Object();
		midlet = null;
		pendingCount = 0;
		currentFile = 1;
		cancelled = false;
		transferClient = null;
		running = false;
		
		midlet = arMIDlet;
		transferClient = client;
	}
	
 
 	/**
 	 * Opens a channel and creates the stored account, user and device keys the first time they are
 	 * missing. It returns 200 on success or an error code: the server code, -2 for I/O failure, -4
 	 * for a security failure, -5 for no connection, or -3 whenever the cancelled flag was set.
 	 */
 	private int signIn() {
 		
 		// Sign-in user
        DebugLog.log("Sign in");

        try {
        	midlet.getProgressForm().setText( Resources.get( "S_PROGRESS_INFO_CONNECTING" ) );
        	midlet.getProgressForm().startAnimation();
        	
        	int responseCode = 0;
        	
        	// Create Session start
        	responseCode = transferClient.createChannel( false );
        	
        	if ( !isSuccess( responseCode ) ) {
        		return responseCode;
        	}
        	
        	
        	// Create the account & (default) device -- once only.
        	if( midlet.getSettings().getAccountKey() == null ) {
        		// createUser runs only while no account key is stored, so after the first success
        		// this block is skipped on every later sign-in.
        		DebugLog.debug( "No Account Key Found! Creating..." );
        		//Safely create with session & retry
        		String[] accountKeys = null;
        		try {
        			accountKeys = transferClient.createUser();
        		} catch ( CodeException e ) {
        			// Only codes 502 and 503 are retried, once, after forcing a new channel with
        			// createChannel(true); any other code goes to the outer handler.
        			if ( ( e.code != 502 ) && ( e.code != 503) ) {
        				throw e;
        			} else {
        				transferClient.createChannel( true );
        				accountKeys = transferClient.createUser();
        			}
        		}
        		
        		// The returned array carries the account key at index 0 and the user key at index
        		// 1, and both are saved before the device step reads them.
        		String accountKey = accountKeys[0];
            	
            	DebugLog.debug( "Got an Accont Key" );
            	midlet.getSettings().setAccountKey( accountKey );
            	
            	String userKey = accountKeys[1];
            	
            	DebugLog.debug( "Got a User Key" );
            	midlet.getSettings().setUserKey( userKey );
        	}
        	
        	// We also need a device key -- once only.
        	if( midlet.getSettings().getDeviceKey() == null ) {
        		// This step must follow the account step, because createDevice takes the account
        		// and user keys that were just saved.
        		DebugLog.debug( "No Device Key Found! Creating..." );
        		//Safely create with session & retry
        		String deviceKey = null;
        		try {
        			deviceKey = transferClient.createDevice( midlet.getSettings().getAccountKey(), midlet.getSettings().getUserKey() );
        		} catch ( CodeException e ) {
        			if ( ( e.code != 502 ) && ( e.code != 503) ) {
        				throw e;
        			} else {
        				transferClient.createChannel( true );
        				deviceKey = transferClient.createDevice( midlet.getSettings().getAccountKey(), midlet.getSettings().getUserKey() );
        			}
        		}
        		
        		DebugLog.debug( "Got a Device Key" );
            	midlet.getSettings().setDeviceKey( deviceKey );
        	}
 
        	midlet.getProgressForm().stopAnimation();
			// Keys created above stay saved even when a cancel is seen here; the caller only gets
			// -3.
			if (cancelled) {
				midlet.getProgressForm().setText( Resources.get("S_PROGRESS_INFO_CANCELING"));
				return -3;
			}
			
			midlet.getProgressForm().setText( Resources.get("S_PROGRESS_INFO_LOGIN_SUCCESS") );
        	
        	// At this point responseCode still holds the 200 from createChannel, because the key
        	// calls report failure only through exceptions.
        	return responseCode;
        	
		} catch ( CodeException e ) {
			midlet.hideProgress();
			
			// Code 510 opens the upgrade dialog and is still returned, so the callers see a failed
			// sign-in.
			if ( e.code == 510 ) {
				showMandatoryUpgrade();
				return 510;
			}
			
			return e.code;
			
		} catch (ConnectionNotFoundException e) {
			// This handler comes before the IOException one because ConnectionNotFoundException is
			// a subclass of IOException; the order keeps -5 apart from -2.
			midlet.hideProgress();
			return cancelled ? -3 : -5;
			
		} catch (IOException e) {
			DebugLog.debug( "IOException in doSignIn():" + e.getMessage() );
			e.printStackTrace();
            midlet.hideProgress();
            return cancelled ? -3 : -2;
            
		} catch (SecurityException e) {
			midlet.hideProgress();

			if ( !cancelled ) {
				DebugLog.log( "security exception" );
				return -4;
			}
			return -3;
		}
 	}
 	
 	/**
 	 * Adds an upload (a set of files) to the upload queue.
 	 * @param output the upload contents (OutboxItem)
 	 */
 	public final void addUpload(OutboxItem output) {
 		// A null item is ignored and leaves pendingCount unchanged.
 		synchronized (lock) {
			if (output == null) {
				return;
			}
		
			DebugLog.debug("Adding an upload!");
			uploads.addElement(output);
			// The total is the sum of the item counts of all queued uploads; for example, uploads
			// of 3 and 2 files give 5, shown as "n/5" in the progress text.
			pendingCount += output.getItems().size();
		}
		
 	}
 	
 	/**
 	 * Adds a scan set item to the download queue.
 	 * @param attachment the attachment to download
 	 */
 	public final void addDownload(Attachment attachment) {
 		
 		// No null check here; the download loop in run() skips null entries.
 		synchronized (lock) {
			DebugLog.debug("Adding an download scan set item!");
			downloads.addElement(attachment);
		}
 	}
 	
 	/**
 	 * Empties only the upload queue and the file total; queued downloads are kept.
 	 */
 	public final void clearQueue() {
 		
 		synchronized (lock) {
			pendingCount = 0;
			uploads.removeAllElements();
		}
	}
 
 	/**
 	 * Starts the upload process in a seperate thread.
 	 */
    public final void startUpload() {
        DebugLog.log("\nUpload started");
        // Cleared before the worker is woken, so a cancel from an earlier run cannot stop the new
        // one.
        cancelled = false;
        
        currentFile = 1;
        shownStatus = false;
        
        midlet.showProgressForm(Resources.get("T_STATUS_UPLOAD"), 
        						Resources.get("S_STATUS_SIGN_IN"), 
        						shownStatus);

        // This blocks until the worker finishes any current action and waits, because run() holds
        // lock for the whole action.
        synchronized (lock) {
            // Cleared so that sendUploads can store the first URL produced by this run.
            midlet.webUrl = null;
            pendingAction = 1;
            
            // When the thread already exists it is waiting on lock, so a notify hands it the new
            // action; otherwise start() launches run(), which first waits for the caller to
            // release lock.
            if (running) {
            	lock.notify();
            } else {
            	running = true;
                start();
            }
        }
    }
 
 	/**
 	 * Starts the syncing process in a seperate thread.
 	 * @param show true if we should be showing a form.
 	 */
    public final void startSync(boolean show) {
    	
    	cancelled = false;
    	shownStatus = false;
    	midlet.showProgressForm( Resources.get("T_STATUS_CHECKING_MESSAGES"), 
    							 Resources.get("S_STATUS_SIGN_IN"), 
    							 shownStatus );
    	
    	DebugLog.debug( "Waiting for upload manager lock" );
    	
        synchronized (lock) {
        	
        	DebugLog.debug( "Got upload manager lock" );
        	
        	pendingAction = 2;
            
            if (running) {
            	DebugLog.debug( "Notifying threads waiting on upload manager lock" );
	            // Wakes the worker the same way as the other start methods, but with notifyAll.
	            lock.notifyAll();
            } else {
            	DebugLog.debug( "Starting new upload manager thread" );
            	running = true;
                start();
            }
        }
    }
    
 	/**
 	 * Starts the download process in a seperate thread.
 	 * @param show true if we should be showing a form.
 	 */
    public final void startDownload( boolean show ) {
      cancelled = false;
        
      shownStatus = false;
        
      midlet.showProgressForm(Resources.get("T_STATUS_DOWNLOADING"), 
                              Resources.get("S_STATUS_SIGN_IN"), 
        shownStatus);

        synchronized (lock) {
            // Action 3 is the download branch in run(), which signs in and then drains the
            // download queue.
            pendingAction = 3;
            
            if (running) {
	            lock.notify();
            } else {
            	running = true;
                start();
            }
        }
    }
    /**
     * Shows the mandatory upgrade prompt from the worker thread.
     */
    public final void startProcessing() {
    	// Unlike the other start methods, it shows no progress form before queuing action 4.
    	cancelled = false;
        
        shownStatus = false;
        
        synchronized (lock) {
        	pendingAction = 4;
            
            if (running) {
	            lock.notify();
            } else {
            	running = true;
                start();
            }
        }
        
    }
    
    /**
     * Loops until stopRunning clears running. Each pass runs the action in pendingAction, resets
     * it to -1 and waits on lock for the next request.
     */
    public final void run() {
    	
    	while( running ) {
    	
	    	DebugLog.log("\nSend process started");
	        // The lock is held during the whole network action, so the queues and pendingAction
	        // cannot change under the worker.
	        synchronized (lock) {
	        	
	            switch (pendingAction) {
	            	case 1:
	               		sendUploads();
	               		break;
	            	case 2:
	            		syncMessages();
	            		break;
	            	case 3:
	            		try {
	            			
		            		// A failed sign-in is reported like a failed download.
		            		int signedIn = signIn();
		            		// Turning the sign-in code into a CodeException sends it to the shared
		            		// handlers below; a -3 from a cancel shows no error because cancelled
		            		// is already true.
		            		if ( !isSuccess( signedIn ) ) {
		            			throw new CodeException( signedIn );
		            		}
		            		
		            		// A cancel stops the loop before the next item; items already
		            		// downloaded stay in the queue.
		            		for (Enumeration e = downloads.elements(); !cancelled && e.hasMoreElements();) {
	
		            			// download the scan set item
		             			Attachment attachment = (Attachment)e.nextElement();
		         				
		         				if( attachment != null ) {
		         					
		         					try {
		         						transferClient.downloadScanSetItem( midlet.getSettings().getAccountKey(), midlet.getSettings().getUserKey(), attachment );
		         					} catch ( CodeException e1 ) {
		    	            			// Only 502 and 503 cause one retry, on a fresh channel;
		    	            			// other codes go to the CodeException handler.
		    	            			if ( ( e1.code != 502 ) && ( e1.code != 503) ) {
		    	            				throw e1;
		    	            			} else {
		    	            				transferClient.createChannel( true );
		    	            				transferClient.downloadScanSetItem( midlet.getSettings().getAccountKey(), midlet.getSettings().getUserKey(), attachment );
		    	            			}
		    	            		}

		         				}

		            		}
		            		
		            		midlet.hideProgress();
		            		// only the first queued item is shown
		            		Attachment attachment = (Attachment)downloads.elements().nextElement();
		            		
		            		// The contact dialog is built only for a non-null attachment labelled
		            		// "VCF" when no cancel happened.
		            		if( !cancelled && attachment != null && attachment.getLabel().equals("VCF") ) {
		         				
		         				// The contact is looked up by the attachment's thumbnail value; a
		         				// null result leads to the invalid-vCard message.
		         				PIMItem pimItem = midlet.getContactImporter().findItem( attachment.getThumbnail() );
		         				PIMList pimList = midlet.getContactImporter().getList();
		         				if ( pimItem != null ) {
		         					StringBuffer buf = new StringBuffer();
		         					buf.append( Resources.get("I_ADD_VCARD_TO_ADDRESS_BOOK" ) );
		         					buf.append( "\n\n" );
		         					// The formatted name is preferred, and the NAME array is used
		         					// only when the list does not support it or the contact has no
		         					// formatted name.
		         					if ( pimList.isSupportedField( Contact.FORMATTED_NAME ) && ( pimItem.countValues( Contact.FORMATTED_NAME ) > 0 ) ) {
		         						buf.append( Resources.get("S_VCARD_NAME_LABEL" ) );
		         						buf.append( " " );
		         						buf.append( pimItem.getString( Contact.FORMATTED_NAME, 0 ) );
		         						buf.append( "\n" );
		         					} else if ( pimList.isSupportedField( Contact.NAME ) && ( pimItem.countValues( Contact.NAME ) > 0 ) ) {
		         						buf.append( Resources.get("S_VCARD_NAME_LABEL" ) );
		         						buf.append( " " );
		         						// The given and family parts come from the NAME string
		         						// array by their Contact indexes, and either part may be
		         						// null and is then left out.
		         						String[] names = pimItem.getStringArray( Contact.NAME, 0 );
		         						String givenName = names[ Contact.NAME_GIVEN ];
		         						String familyName = names[ Contact.NAME_FAMILY ];
		         						if ( givenName != null ) {
		         							buf.append( givenName );
		         							buf.append( " " );
		         						}
		         						if ( familyName != null ) {
		         							buf.append( familyName );
		         						}
		         						buf.append( "\n" );
		         					}
		         					int phoneCount = 0;
		         					if ( pimList.isSupportedField( Contact.TEL ) ) {
		         						phoneCount = pimItem.countValues( Contact.TEL );
		         					}
		         					for ( int i = 0; i < phoneCount; i++ ) {
		         						// The mobile attribute is tested before fax, so a number
		         						// flagged as both is labelled mobile; numbers with neither
		         						// flag get the plain phone label.
		         						if ( ( pimItem.getAttributes( Contact.TEL, i ) & Contact.ATTR_MOBILE ) != 0 ) {
		         							buf.append( Resources.get("S_VCARD_MOBILE_LABEL" ) );
		         						} else if ( ( pimItem.getAttributes( Contact.TEL, i ) & Contact.ATTR_FAX ) != 0 ) {
		         							buf.append( Resources.get("S_VCARD_FAX_LABEL" ) );
		         						} else {
		         							buf.append( Resources.get("S_VCARD_PHONE_LABEL" ) );
		         						}
		         						buf.append( " " );
		         						buf.append( pimItem.getString( Contact.TEL, i ) );
		         						buf.append( "\n" );
		         					}
		         					// Only the first e-mail address is shown.
		         					if ( pimList.isSupportedField( Contact.EMAIL ) && ( pimItem.countValues( Contact.EMAIL ) > 0 ) ) {
		         						buf.append( Resources.get("S_VCARD_EMAIL_LABEL" ) );
		         						buf.append( " " );
		         						buf.append( pimItem.getString( Contact.EMAIL, 0 ) );
		         					}
		             				// The dialog offers add-contact and close commands; the import
		             				// itself happens elsewhere.
		             				midlet.showQuestion("vCard", buf.toString(), MenuCommands.addContactCommand, MenuCommands.closeCommand);
		         				} else if ( !cancelled ) {
		         					midlet.showMessage(Resources.get("T_ERROR"), Resources.get("E_INVALID_VCARD"));
		         				}
		         				
            				}
		            		
		            		// The attachment is removed only after the dialog step, and only when
		            		// it is non-null.
		            		if( attachment != null ) {
		            			downloads.removeElement( attachment );
		            		}

	            		} catch (ConnectionNotFoundException e) {
	            			// The failure codes match signIn: -5 for no connection, -4 for a
	            			// security failure and -2 for other I/O failure, and none is shown if
	            			// the user cancelled.
	            			midlet.hideProgress();
	            			if(!cancelled) {
	            				midlet.showServerError(-5);
	            			}
	            		} catch (SecurityException e) {
	            			midlet.hideProgress();
	            			if(!cancelled) {
	            				midlet.showServerError(-4);
	            			}
	            		} catch (IOException e) {
	            			midlet.hideProgress();
	            			if(!cancelled) {
	            				midlet.showServerError(-2);
	            			} 
	            		} catch (CodeException e) {
	            			midlet.hideProgress();
	            			
	            			if ( e.code == 510 ) {
	            				showMandatoryUpgrade();
	            			} else {
	            				if(!cancelled) {
	            					midlet.showServerError( e.code );
	            				}
	            			}
	            		} catch (Exception e) {
	            			// Any other exception, including one from the contact APIs, is
	            			// reported as an invalid vCard.
	            			midlet.hideProgress();
	            			midlet.showMessage(Resources.get("T_ERROR"), Resources.get("E_INVALID_VCARD"));	            			
	            		} finally {
	            			// Resetting cancelled here keeps a cancelled download from stopping
	            			// the next queued action.
	            			cancelled = false;
	            			midlet.hideProgress();
	            		}
	            			
	            		break;
	            	case 4:  // mandatory upgrade prompt
	            		showMandatoryUpgrade();
	            		break;
	            	default:
	            		break;
	            }
	            
	            // Clearing the code means a spurious wake-up or an interrupt runs nothing until a
	            // start method sets a new action.
	            pendingAction = -1;
	            
	            // If we're still active wait for any next action
		        try {
		        	DebugLog.debug("UploadManager thread is now waiting.");
		            // wait() releases lock, and this is the point where the start methods,
		            // addUpload, addDownload and stopRunning can get in.
		            lock.wait();
		        } catch(InterruptedException e) {
		            // After an interrupt the loop checks running again and waits again.
		            DebugLog.log("UploadManager run() exception:" + e.toString());
		        }
	        }
    	}
    	DebugLog.debug("End of UploadManager thread.");
    }
    
    /**
     * Sends the outbox elements, via the OutboxItems associated with them.
     * @return success code
     */
    private int sendUploads() {
        
    	// Sends every queued upload and then reports the result. On success it can resend the
    	// outbox by calling itself. The result is the code of the last step run, and a failure in
    	// one upload makes the loop skip all later ones.
    	int responseCode = 0;
    	
    	// Sign-in user
    	responseCode = signIn();

        // File transfers are now being initialized
        if ( !cancelled && isSuccess( responseCode ) ) {
        	// The message is shown only when the sign-in succeeded and no cancel happened; on
        	// failure the loop below skips every upload.
        	DebugLog.log("Upload initializing!");
	        midlet.getProgressForm().setMessage( Resources.get("S_STATUS_INITIALIZING") );
        }

        OutboxItem output = null;
        // Collects the keys returned by sendBatch for every upload; the first one becomes the
        // midlet's web URL.
        Vector urls = new Vector(pendingCount);
        boolean clearedRecipients = false;
        
        if( uploads.size() <= 0 ) {
        	DebugLog.debug("Error, no upload!!");
        }
        
        for (int i = 0; i < uploads.size(); i++) {
        	
        	DebugLog.debug("Upload #:" + i);
            output = (OutboxItem)uploads.elementAt(i);
            
            if (output == null) {
            	continue;
            }
            
            Vector items = output.getItems();
            if (items.isEmpty()) {
            	DebugLog.debug("Error, empty upload");
            }
            // Once responseCode is not 200, each later upload is skipped here, so the failing code
            // is the one reported.
            if (items.isEmpty() || cancelled || !isSuccess(responseCode)) {
                // Nothing to upload or we've already errored out
                continue;
            }

			ScanItem item;
	        // Creates the job and job items on the server first; chunks cannot be sent without
	        // them.
	        responseCode = initTransfer( output );

	        if ( cancelled || !isSuccess( responseCode ) ) {
	        	break;
	        }

			// Send items in the batch
	        for ( Enumeration e = items.elements(); e.hasMoreElements() && !cancelled && isSuccess(responseCode); ) {
	        	item = (ScanItem) e.nextElement();
                // Items already marked are skipped, so a resumed outbox item does not send the
                // same file twice.
                if ( !output.isSelected(item) ) {
	        		responseCode = transferFile( item, output );
	        		if ( cancelled || !isSuccess( responseCode ) ) {
	        			break;
	        		}
					// The item is marked and the record saved right after each file, so progress
					// survives an interruption between files.
					output.markSelected( item );
					PendingUploadList.updateRecord( output );
	        	}
                // Counts skipped items too, so the "n/total" text stays in line with pendingCount.
                currentFile++;
	        }

	        // Send processing endpoint when done with the upload
	        if ( !cancelled && isSuccess(responseCode) ) {
	        	// Runs only when every file was sent, and it asks the server to process the job.
	        	responseCode = sendBatch( output, urls );
	        	// 620-629: the recipients did not exist, retry without them
	        	if(responseCode >= 620 && responseCode < 630) {
	        		// A code from 620 to 629 clears the contacts and retries once; the flag later
	        		// selects the success message about removed recipients.
	        		clearedRecipients = true;
	        		output.clearContacts();
	        		responseCode = sendBatch( output, urls );
	        	}
		        
	        }
	        
			// done (move outbox thingy)
	        if ( !cancelled && isSuccess( responseCode ) ) {

	        	// move outbox menu item
     			midlet.getOutbox().removeUpload( output );
     			// Runs only after processing succeeded; on a failure the item stays in the outbox.
     			output.updateItems( midlet.getFileSystem() );
	        }
        }
        
        DebugLog.log("Ended send process\n"); 
        
        // Pick the web URL and decide what to show next
        boolean retryOutbox = false;
        boolean success = false;
        // This decides the outcome: success, a resend of the outbox, an error dialog, or the
        // cancel message on first use.
        if (!cancelled) {
            
            if (isSuccess(responseCode)) {

                // The URL of an earlier run is never overwritten here; startUpload clears it
                // before each run.
                if (urls.size() > 0 && midlet.webUrl == null) {
                	midlet.webUrl = (String) urls.elementAt(0);
                }
                	
                // When outbox items are still pending and this is not first use, the outbox is
                // resent instead of showing a success message.
                if ((midlet.hasPending()) && !midlet.firstTime) {
                    retryOutbox = true;
                } else {
                    success = true;
                }

            } else {
                // We're done - something went wrong.
                midlet.hideProgress();
                // The code from the last step that ran is shown.
                midlet.showServerError(responseCode);

                DebugLog.log("Error with sending: " + responseCode);
            }

        } else if (midlet.firstTime) {
            // A cancelled upload gives feedback only on first use; otherwise the progress form is
            // just hidden below.
            midlet.hideProgress();
            midlet.showMainMenu();
            midlet.showMessage(Resources.get("T_CANCELLED"), 
                               Resources.get("I_CANCELLED"));
        }

		// The selection is finished and reset for every code except -6.
		if ( responseCode != -6 ) {
			midlet.finishSelection();
			midlet.resetSelection();
		}

		// Clearing the queue before the outbox retry lets addUpload rebuild pendingCount from the
		// outbox alone.
		clearQueue();
		// get new messages immediately
    	if( !cancelled && ApiClient.isMoreAvailable() ) {
    		// When the client reports more data on the server, messages are fetched in the same
    		// worker pass before the result dialog.
    		midlet.getProgressForm().startAnimation();
    		syncMessages();
    	}

        // The flag is reset so that a cancel during this upload cannot stop the outbox retry or
        // the next action.
        cancelled = false;
        midlet.hideProgress();

        // The dialog about removed recipients takes priority over the normal success message.
        if (success && clearedRecipients) {
        	// Show popup of success.
        	midlet.showMainMenu();
            midlet.showQuestion(Resources.get("T_UPLOAD_SUCCESSFUL"), 
                                Resources.get("I_UPLOAD_SUCCESSFUL_STRIPPED_RECIPIENTS"), 
                                MenuCommands.okCommand,
                                MenuCommands.viewScanCommand);
            
        } else if (success) {
        	// Show popup of success.
            boolean first = midlet.firstTime;
            
            midlet.showMainMenu();
            // On first use the tutorial text is shown with only an OK command.
            if (first) {
                
            	midlet.showQuestion(Resources.get("T_UPLOAD_SUCCESSFUL"),
                                    Resources.get("I_UPLOAD_SUCCESSFUL_TUTORIAL"),
                                    MenuCommands.okCommand,
                                    null);
	            
            } else {
	            
            	midlet.showQuestion(Resources.get("T_UPLOAD_SUCCESSFUL"), 
                                    Resources.get("I_UPLOAD_SUCCESSFUL"), 
                                    MenuCommands.okCommand,
                                    MenuCommands.viewScanCommand);
            }
            
        }
        
        // The retry takes every outbox item, not only the failed ones; items that succeeded were
        // already removed from the outbox above.
        if (retryOutbox) {
        	// Retry outbox items
            for (Enumeration e = midlet.getOutbox().getItems().elements(); e.hasMoreElements();) {
                
            	OutboxItem upload = (OutboxItem)e.nextElement();
                // Each call adds that item's file count to pendingCount, which is zero again after
                // clearQueue.
                addUpload(upload); 
            	DebugLog.debug("Retrying Outbox Upload: " + upload.getName());
            }
            
            cancelled = false;
            
            currentFile = 1;
            
            midlet.showProgressForm(Resources.get("T_STATUS_SENDING_OUTBOX"), 
                                    Resources.get("S_PROGRESS_INFO_CONNECTING"), 
                                    shownStatus);
            // The recursive call signs in again and returns its own result, skipping the menu
            // count update below.
            return sendUploads();
        }

        midlet.updateMenuCounts();
        
        return responseCode;
    }
    
    /**
     * Asks the server to process a finished upload. Each child's "key" values are collected into
     * urls. Returns 200, the server code, -13 for code 610, or a negative code as in signIn.
     */
    private int sendBatch(OutboxItem output, Vector urls) {

		XmlNode result = null;
		
		try {
			try {
				result = transferClient.startProcessing( midlet.getSettings().getAccountKey(), midlet.getSettings().getUserKey(), output );
			} catch ( CodeException e1 ) {
				if ( ( e1.code != 502 ) && ( e1.code != 503) ) {
					// Code 540 refreshes the account key and retries the whole call. The retries
					// are bounded because the third refresh throws -8, which the outer handler
					// returns.
					if(e1.code == 540) {
						refreshAccountKey();
						return sendBatch(output, urls);
					} else {
						throw e1;
					}
				} else {
					transferClient.createChannel( true );
					// A 502 or 503 causes one retry on a fresh channel; if it fails again, the
					// outer handler maps the code.
					result = transferClient.startProcessing( midlet.getSettings().getAccountKey(), midlet.getSettings().getUserKey(), output );
				}
			}
			
        	midlet.getProgressForm().setText( Resources.get("S_PROGRESS_INFO_SENT") );
        	
        	// A null result still counts as success, and no URLs are added.
        	if ( result != null ) {
        		Enumeration children = result.getChildren();
        		while (children.hasMoreElements()) {
        			
        			XmlNode item = (XmlNode)children.nextElement();
        			Enumeration itemChildren = item.getChildren();
        			
        			while (itemChildren.hasMoreElements()) {
        				XmlNode value = (XmlNode)itemChildren.nextElement();
        				// Only child values named "key", case-insensitive, are collected, and they
        				// are trimmed.
        				if ( "key".equalsIgnoreCase( value.getName() ) ) {
        					urls.addElement( value.getValue().trim() );
        				}
        			}
        		}
        	}
        	
        	return 200;
        	
		} catch ( CodeException e ) {
			if ( !cancelled ) {
				if ( e.code == 510 ) {
					showMandatoryUpgrade();
					return 510;
				} else if( e.code == 610 ) {
					// Code 610 is returned as -13; no other code is mapped to a new value here.
					return -13;
				} else {
					return e.code;
				}
			} else {
				// The progress form is checked for null before the cancel text is set.
				if ( midlet.getProgressForm() != null ) {
					midlet.getProgressForm().setText( Resources.get( "S_PROGRESS_INFO_CANCELING" ) );
				}
				return -3;
			}
		} catch ( SecurityException e ) {
			if ( !cancelled ) {
				midlet.hideProgress();
				DebugLog.log("Exception! " + e.getClass());
				return -4;
			} else {
				if ( midlet.getProgressForm() != null ) {
					midlet.getProgressForm().setText( Resources.get( "S_PROGRESS_INFO_CANCELING" ) );
				}
				return -3;
			}
		} catch ( ConnectionNotFoundException e ) {
			if ( !cancelled ) {
				midlet.hideProgress();
				DebugLog.log("Exception! " + e.getClass());
				return -5;
			} else {
				DebugLog.debug("Canceling & ConnectionNotFound");
				if ( midlet.getProgressForm() != null ) {
					midlet.getProgressForm().setText( Resources.get( "S_PROGRESS_INFO_CANCELING" ) );
				}
				return -3;
			}
		} catch ( IOException e ) {
			if ( !cancelled ) {
				midlet.hideProgress();
				DebugLog.log("Exception! " + e.getClass());
				return -2;
			} else {
				if ( midlet.getProgressForm() != null ) {
					midlet.getProgressForm().setText( Resources.get( "S_PROGRESS_INFO_CANCELING" ) );
				}
				return -3;
			}
		}
    }
    
    /**
     * Initialize the file upload.
     * @param output the OutboxItem to upload/control.
     * @return the success/error code (if not completly sucessful).
     */
    private int initTransfer( OutboxItem output ) {
    	
        // Makes sure the outbox item has a server job and job items. It returns 200, or an error
        // code mapped as in signIn.
        try {
        	
			DebugLog.debug( "Found Job Key: " + output.getName() );
			// The item's name doubles as its job key: null means no job exists yet, and the new
			// key is stored with setName.
			if(output.getName() == null) {
				DebugLog.log( "Create Job in initTransfer()" );
			
				String jobKey = null;
				
				try {
					jobKey = transferClient.createJob( midlet.getSettings().getAccountKey(), midlet.getSettings().getUserKey(), midlet.getSettings().getDeviceKey() );
				} catch ( CodeException e ) {
					DebugLog.log("createJob server exception:" + e.code);
					if ( ( e.code != 502 ) && ( e.code != 503) ) {
						if(e.code == 540) {
							refreshAccountKey();
							// The recursive call starts over, so it creates the job again because
							// the name is still null; refreshAccountKey limits how often this can
							// happen.
							return initTransfer( output );
						} else {
							throw e;
						}
					} else {
						transferClient.createChannel( true );
						jobKey = transferClient.createJob( midlet.getSettings().getAccountKey(), midlet.getSettings().getUserKey(), midlet.getSettings().getDeviceKey() );
					}
				}
				
				output.setName( jobKey );
			}
			
			Vector items = output.getItems(); // Items/files in this outbox item.
			
			// check for unsent items
			boolean hasUnsentItems = false;
			// The scan stops at the first item with no job key, since one createJobItems call
			// covers the whole outbox item.
			for ( Enumeration e = items.elements(); !hasUnsentItems && e.hasMoreElements(); ) {
				ScanItem item = (ScanItem)e.nextElement();
				if ( output.getJobKey( item ) == null ) {
					// we found an unsent item
					hasUnsentItems = true;
				}
			}
			
			// Setup all job items so they know where their chunks belong. Do this before anything else
			if(hasUnsentItems) {
				try {
					// When every item already has a job key, this call is skipped, so an
					// interrupted upload can resume.
					transferClient.createJobItems( midlet.getSettings().getAccountKey(), midlet.getSettings().getUserKey(), output );
				} catch ( CodeException e1 ) {
					if ( ( e1.code != 502 ) && ( e1.code != 503) ) {
						if(e1.code == 540) {
							refreshAccountKey();
							return initTransfer( output );
						} else {
							throw e1;
						}
					} else {
						transferClient.createChannel( true );
						transferClient.createJobItems( midlet.getSettings().getAccountKey(), midlet.getSettings().getUserKey(), output );
					}
				}
			}
			
			// The record is saved so the job key and item keys survive until the next run.
			PendingUploadList.updateRecord( output );
		
        	// upload started
			midlet.getProgressForm().setText("");
			
        	// 200 tells sendUploads to go on to the file loop.
        	return 200;
        	
    	} catch ( CodeException e ) {
    		midlet.hideProgress();
			
			if ( e.code == 510 ) {
				showMandatoryUpgrade();
				return 510;
			} else {
				return e.code;
			}
    		
        } catch (ConnectionNotFoundException e) {
        	midlet.hideProgress();
        	return cancelled ? -3 : -5;
        	
        } catch (IOException e) {
        	midlet.hideProgress();
        	return cancelled ? -3 : -2;
        
        } catch (SecurityException e) {
            midlet.hideProgress();
            if ( !cancelled ) {
            	DebugLog.log( "security exception" );
            	return -4;
            }
            return -3;
        }
    }
	
	/**
	 * Send a single image to the server.
	 * @param main item to upload.
	 * @param output outbox item, for storing the state of the upload
	 * @return success/error code.
	 */
	private int transferFile(ScanItem main, OutboxItem output) {
		
		// Sends one file in chunks and computes a SHA-1 checksum as it reads. It returns 200 only
		// when the whole file was both read and sent. It returns -12 when the counts differ, -3 on
		// cancel, or an error code as in signIn.
		DebugLog.debug( "transferFileWithRetry()" );

		midlet.getProgressForm().setText("");
		
		FileConnection fc = null;
		DataInputStream is = null;
		long fileSize = 0;
		
		// Returns 0 for a null item; 0 is not 200, so sendUploads stops the upload.
		if (main == null) {
			return 0;
		}

		try {
			
			if ( main.isUploaded() ) {
				fileSize = 79001;
				is = new DataInputStream( Runtime.getRuntime().getClass().getResourceAsStream( main.getPath() ) );
			} else {
				// A normal item is read through a read-only FileConnection, and the real file size
				// is used as the expected total.
				fc = (FileConnection) Connector.open( main.getPath(), Connector.READ );
				fileSize = fc.fileSize();
				is = fc.openDataInputStream();
			}

			DebugLog.log("file size:" + fileSize );
			
			// errors arrive as exceptions, so this stays a success code
			int rsp = 200;
			int read, bytesSent, bytesReadTotal, bytesSentTotal, chunkNumber, cLength, retries;
			
			DebugLog.log("initFileTransfer()");
			
			// initFileTransfer
			midlet.updateProgress( Resources.get("S_STATUS_SENDING") + " " + currentFile + "/" + pendingCount, 0, (int)fileSize );
			
			DebugLog.log( "\nStart checksum algorithm\n" );
			String checksum = null;
			Sha1Digest digest  = new Sha1Digest();
			digest.reset();
			
			chunkNumber = 0;
			retries = 0;
			bytesSent = 0;
			bytesReadTotal = 0;
			bytesSentTotal = 0;
			// The buffer holds one read block; later halving of chunkSize does not resize it, and
			// each read just fills less of it.
			byte[] data = new byte[chunkSize];

			// Each block of up to chunkSize bytes is read and then sent in one or more requests by
			// the inner loop; a read of 0 ends the file.
			while( ( read = readChunk( is, data, 0, chunkSize ) ) > 0 ) {
				
				bytesReadTotal += read;
				digest.update( data, 0, read );

				// Get the full file checksum here since that's the optimal place to do it
				if( ( checksum == null ) && ( fileSize == ( bytesSentTotal + read ) ) ) {
					// The checksum is finished when this block reaches the file size; for example,
					// a 150,000-byte file with chunkSize 100,000 finishes it on the second block
					// (100,000 + 50,000).
					digest.finish();
					checksum = Base64.encode( digest.digest );
				}

				cLength = read;
				bytesSent = 0;
				retries = 0;
			
				do {
					
					try {
						// The first request of the file sends at most 1,024 bytes. For example, a
						// 100,000-byte first block goes as 1,024 bytes and then 98,976 bytes.
						if ( ( bytesSentTotal == 0 ) && ( cLength > 1024 ) ) {
							// The first chunk is at most 1k
							cLength = 1024;
							
						} else if ( chunkSize < (read-bytesSent) ) {
							// Full chunk size is used next
							cLength = chunkSize;
						} else {
							// Remainder is used next
							cLength = (read-bytesSent);
						}
						
						// Override the chunk length if this is the end of the file & we didn't reach the next block.
						if ( fileSize < ( bytesSentTotal + cLength ) ) {
							// This clamp keeps the last request from going past fileSize.
							cLength = (int)( fileSize - bytesSentTotal );
						}
						
						DebugLog.log( "Sending chunk " + chunkNumber + " length:" + cLength + " bytes sent:" + bytesSent );
						
						// Start of transfer
						
						int offset;
						try {
							// The file offset, the buffer offset and the length are sent, and the
							// checksum goes only with the chunk that ends exactly at fileSize; the
							// server's answer is the offset it expects next.
							offset = transferClient.uploadChunk( midlet.getSettings().getAccountKey(), midlet.getSettings().getUserKey(), main.getFileName(), output.getName(), output.getJobKey( main ), bytesSentTotal, data, bytesSent, cLength, ( fileSize == ( bytesSentTotal + cLength ) ? checksum : null ) );
						} catch ( CodeException e1 ) {
							if ( ( e1.code != 502 ) && ( e1.code != 503) ) {
								if(e1.code == 540) {
									refreshAccountKey();
									// After a 540, the key is refreshed and this chunk is sent
									// again once; a failure of that call leaves the method through
									// the outer handlers.
									offset = transferClient.uploadChunk( midlet.getSettings().getAccountKey(), midlet.getSettings().getUserKey(), main.getFileName(), output.getName(), output.getJobKey( main ), bytesSentTotal, data, bytesSent, cLength, ( fileSize == ( bytesSentTotal + cLength ) ? checksum : null ) );
								} else {
									throw e1;
								}
							} else {
								transferClient.createChannel( true );
								offset = transferClient.uploadChunk( midlet.getSettings().getAccountKey(), midlet.getSettings().getUserKey(), main.getFileName(), output.getName(), output.getJobKey( main ), bytesSentTotal, data, bytesSent, cLength, ( fileSize == ( bytesSentTotal + cLength ) ? checksum : null ) );
							}
						}
						
						// End of transfer
						
						chunkNumber++;
						
						// quit transfer in the case of a cancel
						if (cancelled) {
							// we canceled the transfer so quit
							return -3;
						}

						if ( !isSuccess( rsp ) ) {
							return rsp;
						}
						
						// bytesSent counts the bytes sent from the current block and
						// bytesSentTotal counts the bytes sent from the whole file.
						bytesSent += cLength;
						bytesSentTotal += cLength;
						
						// If the server suggested a different offset to use than where we thought we were make sure to seek to there in the file
						if (offset > bytesSentTotal) {
							DebugLog.log("Server Suggested Offset: " + offset);
							// When the server's offset lies past what was read, the gap is read
							// from the stream and fed to the digest, so the checksum still covers
							// the whole file.
							if(offset > bytesReadTotal) {
								int skipAmount = offset - bytesReadTotal;
								DebugLog.log("Skipping bytes in file: " + skipAmount);
								byte[] tempData = new byte[skipAmount];
								int skipped = readChunk(is, tempData, 0, skipAmount);
								digest.update( tempData, 0, skipped );
								bytesReadTotal = offset;
							}
							
							// Moving both counters to the server's offset can push bytesSent past
							// read, which ends this block early.
							bytesSent += (offset-bytesSentTotal);
							bytesSentTotal = offset;
							
							midlet.setProgress( bytesSentTotal );
						}
											
						DebugLog.log( "CHUNK: " + chunkNumber + " RSP: " + rsp );
						
					} catch ( IOException e ) {
	
						DebugLog.log( "CHUNK: " + chunkNumber + " failed" );
						
						// quit transfer in the case of a cancel
						if (cancelled) {
							// we canceled the transfer so quit
							DebugLog.log("Failed due to cancel");
							return -3;
						}
						
						try {
							// A one-second pause before retrying the same chunk.
							Thread.sleep( 1000 );
						} catch ( InterruptedException e1 ) {}
						
						// Check if we can reduce chunk size
						// we'll only reduce if we didn't get the entire chunk in
						if (	( bytesSentTotal > 0 ) &&
								( ( (chunkSize / 2) >= minChunkSize ) && ( (chunkSize / 2) <= (read-bytesSent) ) ) ) {
							
							// Halving needs something already sent and a half that is at least
							// minChunkSize and no larger than the rest of the block; from 100,000
							// with a floor of 12,500, it goes to 50,000, then 25,000, then 12,500.
							chunkSize = chunkSize / 2;
							cLength = chunkSize;
							DebugLog.log("Changing chunk length to " + cLength + " for this transfer");
							
						} else {
							// When halving is not possible, failures are counted; the third
							// failure in the same block throws, and the handler returns -2.
							// Halving does not add to the count.
							if ( ++retries >= 3 ) {
								DebugLog.log("Canceling: bad network");
								throw new IOException();
							}
						}
					}

				} while( bytesSent < read );
			}
		
	  		// End progress
			midlet.updateProgress( Resources.get("S_STATUS_SENDING") + " " + currentFile + "/" + pendingCount + "", (int)fileSize, (int)fileSize );
			
			midlet.getProgressForm().setText( Resources.get("S_PROGRESS_INFO_FINISHING") );
	  		
	  		DebugLog.log("\nEnded chunked sending\n"); 
	  		
	  		// Both totals must equal fileSize, so a stream that ends early or a size mismatch
	  		// gives -12.
	  		if ( (fileSize == bytesReadTotal) && (fileSize == bytesSentTotal) ) {
	  			// transfer completed
	  			return 200;
	  		} 
	  		
	  		return -12;
	  		
		} catch ( CodeException e ) {
			if ( !cancelled ) {
				if ( e.code == 510 ) {
					showMandatoryUpgrade();
					return 510;
				} else {
					return e.code;
				}
			} else {
				if ( midlet.getProgressForm() != null ) {
					midlet.getProgressForm().setText( Resources.get( "S_PROGRESS_INFO_CANCELING" ) );
				}
				return -3;
			}
		} catch ( SecurityException e ) {
			if ( !cancelled ) {
				midlet.hideProgress();
				DebugLog.log("Security Exception! " + e.getClass());
				return -4;
			} else {
				if ( midlet.getProgressForm() != null ) {
					midlet.getProgressForm().setText( Resources.get( "S_PROGRESS_INFO_CANCELING" ) );
				}
				return -3;
			}
		} catch ( ConnectionNotFoundException e ) {
			if ( !cancelled ) {
				midlet.hideProgress();
				DebugLog.log("Exception! " + e.getClass());
				return -5;
			} else {
				DebugLog.debug("Canceling & ConnectionNotFound");
				if ( midlet.getProgressForm() != null ) {
					midlet.getProgressForm().setText( Resources.get( "S_PROGRESS_INFO_CANCELING" ) );
				}
				return -3;
			}
		} catch ( IOException e ) {
			if ( !cancelled ) {
				midlet.hideProgress();
				DebugLog.log("Exception! " + e.getClass());
				return -2;
			} else {
				if ( midlet.getProgressForm() != null ) {
					midlet.getProgressForm().setText( Resources.get( "S_PROGRESS_INFO_CANCELING" ) );
				}
				return -3;
			}
		} finally {
			// The stream and connection are closed on every path, and close errors are ignored.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {}
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Reads from the stream into data, starting at start, until the stream ends or the write
	 * position reaches length, in slices of up to 20,000 bytes. It returns the number of bytes
	 * read, and 0 when the stream is already at its end. The local chunkSize hides the static
	 * field.
	 */
	private static int readChunk(DataInputStream is, byte[] data, int start, int length) throws IOException {
		int read, toRead, chunkSize = 20000;
		int dataPointer = start;
		int totalRead = 0;
		boolean isFinished = false;
		
		do {
			
			// Each slice is capped by the buffer's end.
			if ((dataPointer + chunkSize) > data.length) {
				toRead = data.length - dataPointer;
			} else {
				toRead = chunkSize;
			}
			
			// don't read past defined bounds
			if ((dataPointer + toRead) > length) {
				// length is compared with the write position, so it acts as an end index; the
				// calls shown all pass 0 as start, where the two are the same.
				toRead = length-dataPointer;
			}
			
			// Short reads just continue the loop; a result of 0 or -1 ends it.
			if ((read = is.read( data, dataPointer, toRead )) > 0) {
				totalRead += read;
				dataPointer += read;

				if (dataPointer >= length) {
					isFinished = true;
				}
				
			} else {
				isFinished = true;
			}
			
		} while ( !isFinished );
		
		return totalRead;
	}
   
    /**
	 * Cancel current operation. Stops the upload manager and try to halt
	 * any reading or writing that might be slowing the process.
	 */
	public final synchronized void cancel() {
	    // Synchronized on this object, not on lock, so it can run while the worker holds lock
	    // during an action.
	    midlet.getProgressForm().setText(Resources.get("S_PROGRESS_INFO_CANCELING"));
	    midlet.getProgressForm().clearCommands();
	    // Setting the flag only asks for a stop: the worker checks it between steps and after each
	    // chunk.
	    cancelled = true;
	    
	    // no separate cancel thread on the "j2me" platform
	    if ( !"j2me".equals( System.getProperty( "microedition.platform" ) ) ) {
	        // A CancelThread is started for this manager unless the platform property equals
	        // "j2me".
	        new CancelThread( this ).start();
	    }
	}
    
    /**
     * Connect to the server and fetch messages.
     */
    private void syncMessages() {

    	// Signs in and fetches new messages into the alert store. It then reports read and deleted
    	// message IDs to the server. Errors are shown as dialogs instead of being returned.
    	int responseCode = 0;
        
    	try {
    		
    		// Sign-in user
            responseCode = signIn();
            
            // On a cancel the form is just hidden; on any other failure the sign-in code is shown.
            if (cancelled || !isSuccess(responseCode)) {
                if ( cancelled ) {
                    midlet.hideProgress();
                } else {
                    midlet.hideProgress();
                    midlet.showServerError(responseCode);
                }
                return;
            }
            
            InfoPanel progressForm = midlet.getProgressForm();
                    
            if ( progressForm != null ) {
                progressForm.setMessage( Resources.get("S_STATUS_SYNCING") );
                progressForm.setTitle( Resources.get("T_STATUS_CHECKING_MESSAGES") );
                progressForm.setText("");
                midlet.getProgressForm().startAnimation();
            }
            
            XmlNode messages = null;
            
			try {
				messages = transferClient.getNewMessages( midlet.getSettings().getAccountKey(), midlet.getSettings().getUserKey() );
			} catch ( CodeException e1 ) {
				if ( ( e1.code != 502 ) && ( e1.code != 503) ) {
					if(e1.code == 540) {
						refreshAccountKey();
						// After a 540 the key is refreshed and the whole method runs again,
						// including sign-in; the recursion ends because refreshAccountKey throws
						// -8 on its third call.
						syncMessages();
						return;
					} else {
						throw e1;
					}
				} else {
					transferClient.createChannel( true );
					messages = transferClient.getNewMessages( midlet.getSettings().getAccountKey(), midlet.getSettings().getUserKey() );
				}
			}
            
            MessageStore store = midlet.getAlertStore();
            
            Enumeration rpcChildren = null;
            XmlNode item = null;
            XmlNode rpcResponse = messages;
            
			// The messages are the children of the first node in the response's child list.
			item = (XmlNode)rpcResponse.getChildList().firstElement();
			rpcChildren = item.getChildren();
            
            XmlNode rpcChild;
            
            while (rpcChildren.hasMoreElements()) {
                       
                rpcChild = (XmlNode)rpcChildren.nextElement();
                // Each child becomes one ServerMessage in the store; what the store does with
                // duplicates is up to it.
                ServerMessage message = new ServerMessage(rpcChild);
                
                store.addMessage(message);
            }
            
            midlet.updateMenuCounts();
            
            if (store.getReadIds().size() > 0) {
                
            	try {
            		
            		transferClient.markMessagesRead( midlet.getSettings().getAccountKey(), midlet.getSettings().getUserKey(), store.getReadIds() );
            		
                } catch (CodeException e) {
                	
                    // Code 400 and codes 600 to 699 are only logged, and the IDs are cleared
                    // anyway; any other code aborts the sync and the IDs are kept.
                    if (e.code == 400 || (e.code >= 600 && e.code < 700)) {
                        // Non-fatal error
                    	DebugLog.log("Error syncing read messages: " + e.code);
                    } else {
                        throw e;
                    }
                }
                // Wipe out the RPC ids
                store.clearReadIds();
            }
            
            if (store.getDeletedIds().size() > 0) {
                
                try {
                	transferClient.deleteMessages( midlet.getSettings().getAccountKey(), midlet.getSettings().getUserKey(), store.getDeletedIds() ); 
                	
                } catch (CodeException e) {
                	
                    // The same rule as for read IDs applies: 400 or 600 to 699 is logged and the
                    // IDs are cleared, while other codes are rethrown.
                    if (e.code == 400 || (e.code >= 600 && e.code < 700)) {
                        // Non-fatal error
                    	DebugLog.log("Error syncing deleted messages: " + e.code);
                    } else {
                        throw e;
                    }
                }
                // Wipe out the RPC ids
                store.clearDeletedIds();
            }
            
            // Hidden only on success; each handler below hides the form itself.
            midlet.hideProgress();
            
    	} catch ( ConnectionNotFoundException e ) {
            midlet.hideProgress();
            if (!cancelled) {
            	midlet.showServerError(-5);
            }
        } catch (SecurityException e) {
        	midlet.hideProgress();
            if (!cancelled) {
                midlet.showServerError(-4);
            }
        } catch (IOException e) {
        	midlet.hideProgress();
            if (!cancelled) {
            	midlet.showServerError(-2);
            } 
        } catch ( CodeException e ) {
        	midlet.hideProgress();
			
			// Code 510 opens the upgrade dialog even after a cancel, while other codes are shown
			// only if no cancel happened.
			if ( e.code == 510 ) {
				showMandatoryUpgrade();
				return;
			} 
			
			if (!cancelled) {
            	midlet.showServerError( e.code );
            }

        }
    }
    
    /**
     * Asks the server for the account key that belongs to the stored user key, and stores it if it
     * is non-empty. The counter still goes up when nothing usable comes back.
     */
    private void refreshAccountKey() throws CodeException, IOException {
    	DebugLog.log("Retrieving account key");
    	// Two lookups are allowed in total across all instances; the third call throws code -8,
    	// which callers' handlers return as an error.
    	if(accountKeyRetries < 2) {
	    	String accountKey = transferClient.retrieveAccountKey(midlet.getSettings().getUserKey());
	    	DebugLog.log("Received updated account key");
	    	if(accountKey != null && accountKey.length() > 0) {
	    		midlet.getSettings().setAccountKey(accountKey);
	    	}
	    	accountKeyRetries++;
    	} else {
    		throw new CodeException("Too many attempts to recover the acount key.", -8);
    	}
    }

    /**
     * Turns off the upload manager thread.
     */
	public final void stopRunning() {
		// Clearing running and notifying under lock makes the worker leave its loop after waking.
		// If an action is running, this call blocks until that action ends.
		if (running) {
			synchronized (lock) {
				running = false;	// signal thread to finish
				lock.notify();
			}
		}
	}
	
	/**
	 * Runs on the caller's thread, not the worker, and signs in before it builds a redirect URL
	 * for the key and task. It returns null after showing an error if the sign-in fails or no URL
	 * comes back, using code -10 for the missing URL.
	 */
	public final String fetchWithSignIn(String key, int task) {
		
		String url = null;
	
		midlet.showProgressForm( Resources.get("S_STATUS_INITIALIZING"), 
				 "", false );
		
		int responseCode = signIn();
		
		midlet.hideProgress();

		if( !isSuccess( responseCode ) ) {
			midlet.showServerError( responseCode );
			return null;
		}
		
		// build the redirect URL
		url = transferClient.buildRedirectUrl(key, task);
		
		if ( url == null ) {
			midlet.showServerError( -10 );
			return null;
		}
		
		return url;
	}
	
	/**
     * @param code the status code from the server.
     * @return true if the code represents a success.
     */
    private static final boolean isSuccess(int code) {
        // Only exactly 200 counts as success, so 0, 201 and every negative code are failures.
        return code == 200;
    }
    /**
     * Fetches the latest application details, stores the product URL as the midlet's launch URL
     * and shows the upgrade dialog. It then records the retired key.
     */
    private void showMandatoryUpgrade() {
    	try {
    		Hashtable app = transferClient.getLatestApplication();
			
			midlet.launchUrl = (String) app.get("productUrl");
			
			midlet.showQuestion(
					Resources.get("T_ERROR"), 
					Resources.get("I_MANDATORY_UPGRADE"), 
					MenuCommands.upgradeCommand,
					MenuCommands.closeCommand);
			
			// This runs only after the dialog was shown, so any exception before it leaves the
			// setting untouched.
			midlet.getSettings().setRetiredAppKey( "RETIRED_APP_KEY_PLACEHOLDER" );
		} catch ( Exception e ) {
			// On any failure a dialog without details is shown, with only a close command.
			midlet.showQuestion(
					Resources.get("T_ERROR"), 
					Resources.get("I_MANDATORY_UPGRADE_WITHOUT_DETAILS"), 
					null,
					MenuCommands.closeCommand);
		}
    }
    /**
     * Both values are stored as given and apply to the next transferFile call, which allocates its
     * buffer from chunkSize.
     */
    public static void setChunkSizes(int chunk, int minChunk){
    	chunkSize = chunk;
    	minChunkSize = minChunk;
    }
    
    public static int getChunkSize(){
    	return chunkSize;
    }
    public static int getMinChunkSize(){
    	return minChunkSize;
    }
    
    /**
     * Static accessor for the API client owned by the given manager.
     */
    static ApiClient getTransferClient(UploadManager manager) {
    	return manager.transferClient;
    }
	
 }
