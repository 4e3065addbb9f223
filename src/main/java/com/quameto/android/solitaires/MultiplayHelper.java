/*
 * Drives a two-player real-time match through the Google Play Games real-time multiplayer API and
 * shows the opponent's top home-deck cards on this device's home decks. The activity supplies its
 * API client and home decks. Selection, inbox and waiting-room screens are launched with request
 * codes whose results come back through resolveResult. Room callbacks fill mRoomId, mMyId and
 * mParticipants, which updateRoom uses to pick the one device that deals. Incoming messages are
 * sorted by their first byte: setup data goes to the activity, a finish notice ends the match, and
 * card updates are decoded into the static contestantCards buffer and drawn by
 * loadContestantCards.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiplayHelper implements 
    RoomUpdateListener, RealTimeMessageReceivedListener, RoomStatusUpdateListener, OnInvitationReceivedListener{
	
	/**
	 * Request codes given to startActivityForResult; the activity must pass the matching results
	 * to resolveResult, which dispatches on them.
	 */
	final static int RC_SELECT_PLAYERS = 10000;
    final static int RC_INVITATION_INBOX = 10001;
    final static int RC_WAITING_ROOM = 10002;
    
	// Room ID where the currently active game is taking place; null if we're not in a room
    String mRoomId = null;
    // Are we playing in multiplayer mode?
    boolean mMultiplayer = false;
    // The participants in the currently active game
    ArrayList<Participant> mParticipants = null;
    // My participant ID in the currently active game
    String mMyId = null;
    // If non-null, this is the id of the invitation we received via the
    // invitation listener
    String mIncomingInvitationId = null;
    // Message buffer for sending messages
    byte[] mMsgBuf = new byte[10];
    
    /**
     * Raised by endMultiplayMode when it leaves multiplayer; nothing in this class clears it.
     */
    public boolean restoreNeed = false;
    
    /**
     * True once updateRoom finds a joined peer whose ID sorts below mine; that device deals the
     * cards, and resolveResult clears the flag after dealing.
     */
    private boolean mainDevice;
    
    AlertDialog dialog;
    
    GoogleApiClient client;
    
    int HOME_DECKS;
    
    /**
     * Static, so every helper instance shares it and each allocateContestantCards call replaces
     * it; it holds two bytes per home deck, suit then value, with -1 marking no card.
     */
    private static ByteBuffer contestantCards;
    
    Activity activity;
    
    public interface EventListener {
        public void startMultiplayMode();
        
        public void setupMPGame(byte[] data);
        
        public void dealCards4MP();
    }
  
    EventListener mCallback;
    
    SolitaireDeckRef[] homeDecks;
	
    /**
     * The activity must implement EventListener or the cast throws ClassCastException; the card
     * buffer is sized at two bytes per home deck.
     */
    public MultiplayHelper(Activity act, GoogleApiClient clt, SolitaireDeckRef[] HD) {
    	activity = act;
    	HOME_DECKS = HD.length;
    	allocateContestantCards(HOME_DECKS*2);
    	client = clt;
    	homeDecks = HD;
    	mCallback = (EventListener) activity;
    }

    // Map storing the participants' scores
    Map<String,Integer> mParticipantScore = new HashMap<String,Integer>();
    
    // Set of players already finished with their puzzle
    Set<String> mFinishedParticipants = new HashSet<String>();
    
    public void loadContestantCards(){
    	if (D.MULTIPLAY && contestantCards != null && contestantCards.array() != null){
    		byte[] buf = contestantCards.array();
    		// each home deck takes two bytes: suit, then value
    		for(int i=0; i<homeDecks.length; i++){
				// A pair is shown only when suit is 0..3 and value is 0..12; for example bytes
				// 2,11 set a card, while -1,-1 or a value of 13 clears that deck's contestant
				// card.
				if(buf[i*2]>-1 && buf[(i*2)+1]>-1 && buf[(i*2)+1]<13 && buf[i*2]<4){
					homeDecks[i].setContestantCard(new SolitaireCardRef(buf[i*2], buf[(i*2)+1]));
				}else{
					homeDecks[i].clearContestantCard();	
				}
				// Each deck is redrawn whether or not its card changed.
				homeDecks[i].invalidateDeck(homeDecks[i]);
			}
    		
    	}
    }
    
    public void endMultiplayMode(boolean showToast){
		// The D.MULTIPLAY guard means a second call, such as one from onDisconnectedFromRoom after
		// an earlier end, does nothing.
		if (D.MULTIPLAY) {
			if(showToast)
				Toast.makeText(activity, R.string.you_disconnected, Toast.LENGTH_LONG).show();
			
			restoreNeed = true;
			D.MULTIPLAY = false;
			leaveRoom();
			mMyId = null;
			mParticipants = null;
		}	
	}
    
    void leaveRoom(){
        if (mRoomId != null) {
        	try {
				// Any exception from leave is printed and dropped, and mRoomId is still cleared so
				// later calls skip leaving.
				Games.RealTimeMultiplayer.leave(client, this, mRoomId);
        	}catch (Exception e){
        		e.printStackTrace();
        	}
            mRoomId = null;
        }
    }
    
    public void allocateContestantCards(int decks){
    	try{
    	contestantCards = ByteBuffer.allocate(decks);
    	// Every byte starts at -1, the empty marker that loadContestantCards treats as no
    	// contestant card.
    	Arrays.fill(contestantCards.array(), (byte) -1);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    // Show the waiting room UI to track the progress of other players as they enter the
    // room and get connected.
    void showWaitingRoom(Room room) {

        // With Integer.MAX_VALUE as the minimum, every participant must connect before the waiting
        // room lets the player start.
        final int MIN_PLAYERS = Integer.MAX_VALUE;
        Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(client, room, MIN_PLAYERS);

        // show waiting room UI
        activity.startActivityForResult(i, RC_WAITING_ROOM);
    }
    
    // Handle the result of the invitation inbox UI, where the player can pick an invitation
    // to accept. We react by accepting the selected invitation, if any.
    public void handleInvitationInboxResult(int response, Intent data) {
        // Cancelled or failed inbox results are ignored; on success the chosen invitation is read
        // from the intent extras.
        if (response != Activity.RESULT_OK) {
            return;
        }
        
        Invitation inv = data.getExtras().getParcelable("invitation");
        acceptInviteToRoom(inv.getInvitationId());
    }
    
    // Accept the given invitation.
    void acceptInviteToRoom(String invId) {
        // accept the invitation
        RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
        // The builder registers this helper for room, message and status callbacks; onJoinedRoom
        // reports the outcome of the join.
        roomConfigBuilder.setInvitationIdToAccept(invId);
		Games.RealTimeMultiplayer.join(client, roomConfigBuilder.build());
    }
    
    /*
     * CALLBACKS SECTION. This section shows how we implement the several games
     * API callbacks.
     */

    @Override
    public void onInvitationReceived(Invitation invitation) {
        // Kept in a field that both dialog buttons and onInvitationRemoved read.
        mIncomingInvitationId = invitation.getInvitationId();
        
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService (Activity.LAYOUT_INFLATER_SERVICE);
        
        View textEntryView = inflater.inflate(R.layout.title, null);
        
        TextView text = (TextView) textEntryView.findViewById(R.id.title);
        
        MyAlertDialogBuilder resultAlert;
        resultAlert = new MyAlertDialogBuilder(activity, new ContextThemeWrapper(activity,
                R.style.GreenHolo), null);
        text.setText(activity.getTitle());
        resultAlert.setCustomTitle(textEntryView);
        resultAlert.setMessage(invitation.getInviter().getDisplayName() + " " + activity.getString(R.string.is_inviting_you));
        resultAlert.setPositiveButton(activity.getString(R.string.accept_popup_invite),
        	new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.startMultiplayMode();
                	acceptInviteToRoom(mIncomingInvitationId);
                	mIncomingInvitationId = null;
                	dialog.dismiss();
                }
        });
        resultAlert.setNegativeButton(activity.getString(R.string.decline_popup_invite),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	Games.RealTimeMultiplayer.declineInvitation(client, mIncomingInvitationId);
                    	mIncomingInvitationId = null;
                    	dialog.dismiss();
                    }
        });
        // The dialog returned here is stored in the field that both button handlers dismiss.
        dialog = resultAlert.show();
        
        // Looks up the platform title divider by name and hides it when present; getIdentifier
        // yields 0 when no such id exists, and the null check covers a missing view.
        int titleDividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
        View v = dialog.findViewById(titleDividerId);
        if(v != null){
        	v.setVisibility(View.INVISIBLE);
        }
    }
    
    
    @Override
	public void onInvitationRemoved(String invitationId) {
		if (mIncomingInvitationId != null && mIncomingInvitationId.equals(invitationId)) {
            mIncomingInvitationId = null;
        }
	}
	
	@Override
	public void onRoomConnected(int statusCode, Room room) {
	    if (statusCode != GamesStatusCodes.STATUS_OK) {
	        showGameError();
	        return;
	    }
	    
	    // update the waiting room UI
	    updateRoom(room);
	}
	
	@Override
	public void onJoinedRoom(int statusCode, Room room) {
	    if (statusCode != GamesStatusCodes.STATUS_OK) {
	        
	        showGameError();
	        return;
	    }
	    
	    // show the waiting room UI
	    showWaitingRoom(room);
	}
	
	@Override  
	public void onLeftRoom(int statusCode, String roomId) {
	}
	
	@Override  
	public void onConnectedToRoom(Room room) {
		// get room ID, participants and my ID:
	    mRoomId = room.getRoomId();
	    mParticipants = room.getParticipants();
	    // Maps the signed-in player to this room's participant ID; updateRoom and broadcastScore
	    // compare against it.
	    mMyId = room.getParticipantId(Games.Players.getCurrentPlayerId(client));
	}
	
	@Override  
	public void onDisconnectedFromRoom(Room room) {
	    // Cleared first so the leaveRoom inside endMultiplayMode skips calling leave for a room
	    // that is already gone.
	    mRoomId = null;
	    Toast.makeText(activity, activity.getString(R.string.disconnected), Toast.LENGTH_LONG).show();
	    
	    endMultiplayMode(false);
	}
	
	// Show error message about a game problem.
	void showGameError() {
	    Toast.makeText(activity, activity.getString(R.string.game_problem), Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onRoomCreated(int statusCode, Room room) {
	    if (statusCode != GamesStatusCodes.STATUS_OK) {
	        showGameError();
	        return;
	    }
	    
	    // show the waiting room UI
	    showWaitingRoom(room);
	}
	
	@Override	
	public void onPeerDeclined(Room room, List<String> peers) {
	    Toast.makeText(activity, activity.getString(R.string.is_declined), Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onPeerInvitedToRoom(Room room, List<String> peers) {
	    updateRoom(room);
	}
	
	 @Override
	public void onP2PDisconnected(String participant) {}
	
	@Override
	public void onP2PConnected(String participant) {}
	
	@Override
	public void onPeerJoined(Room room, List<String> peers) {
	    updateRoom(room);
	}
	
	@Override
	public void onPeerLeft(Room room, List<String> peersWhoLeft) {
	    updateRoom(room);
	}
	
	@Override
	public void onRoomAutoMatching(Room room) {
	    updateRoom(room);
	}
	
	@Override
	public void onRoomConnecting(Room room) {
	    updateRoom(room);
	}
	
	@Override
	public void onPeersConnected(Room room, List<String> peers) {
	    updateRoom(room);
	}
	
	@Override
	public void onPeersDisconnected(Room room, List<String> peers) {
	    updateRoom(room);
	}
	
	void updateRoom(Room room) {
	    if (room != null) {
	        mParticipants = room.getParticipants();
	    }
	    // Until onConnectedToRoom sets mMyId, no device is chosen to deal.
	    if (mParticipants != null && mMyId != null) {
	    	 for (Participant p : mParticipants) {
	 	        String pid = p.getParticipantId();
	 	        if (pid.equals(mMyId))
	 	            continue;
	 	        if (p.getStatus() == Participant.STATUS_JOINED){
	 	        	// Of two joined players, the one whose participant ID sorts higher deals. With
	 	        	// IDs "p_b" (mine) and "p_a", compareTo is positive, so this device sets
	 	        	// mainDevice, while the other device gets a negative result. The flag is only
	 	        	// raised here.
	 	        	if(mMyId.compareTo(p.getParticipantId())>0)
	 	        		mainDevice = true;
	 	        }	        	
	 	    }
	    }
	}
	
	public void startSelOpponentIntent(){
		// Minimum and maximum are both one opponent, with auto-match allowed, so a match has two
		// players.
		Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(client, 
				1, 1, true);
	    activity.startActivityForResult(intent, RC_SELECT_PLAYERS);
	}
	/**
     * Called when we get an activity result back from the "select players" UI;
     * creates a room with those players.
     *
     * @param response The activity result response code.
     * @param data     Data from the activity result.
     */
    public void handleSelectPlayersResult(int response, Intent data) {
        if (response != Activity.RESULT_OK) {   
            return;
        }

        // get the invitee list
        final ArrayList<String> invitees = data.getStringArrayListExtra("players");

        // get the automatch criteria
        Bundle autoMatchCriteria = null;
        // Auto-match criteria are built only when the picker asked for auto-matched players;
        // otherwise only the named invitees are invited.
        int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
        int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);
        if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) {
            autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
                    minAutoMatchPlayers, maxAutoMatchPlayers, calculateCriteria());
        }

        // create the room
        RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
        rtmConfigBuilder.addPlayersToInvite(invitees);
        rtmConfigBuilder.setMessageReceivedListener(this);
        rtmConfigBuilder.setRoomStatusUpdateListener(this);
        if (autoMatchCriteria != null) {
            rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
        }
		Games.RealTimeMultiplayer.create(client, rtmConfigBuilder.build());
    }
    /**
     * Passed as the exclusive bit mask for auto-matching; 0 adds no role restriction on who is
     * matched.
     */
    long calculateCriteria(){
    	return 0L;
    }
    @Override
	public void onRealTimeMessageReceived(RealTimeMessage rtm){
		byte[] buf = rtm.getMessageData();
	    rtm.getSenderParticipantId();
	    // Missing or empty payloads are dropped; every other message is routed by its first byte.
	    if (buf == null || buf.length == 0) {
	    	return;
	    }
	    
	    if(buf[0] == 'S'){
	    	try{
	    		// The whole buffer, tag byte included, is handed to the activity.
	    		mCallback.setupMPGame(buf);
	    	}catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString()
	                    + " must implement EventListener");
	        }
	    }else if (buf[0] == 'F'){
	    	// the contestant has finished first
	    	endMultiplayMode(false);
	    	
	    	// Set after leaving multiplayer; it records that the opponent finished first.
	    	D.LOSER = true;
	        
	        Toast.makeText(activity, activity.getString(R.string.contestant_won), Toast.LENGTH_LONG).show();
	    } else if (buf[0] == 'G'){
	    	if(contestantCards != null)
	    		contestantCards.rewind();
	    	int value;
	    	int suit;
			for(int i=0; i<HOME_DECKS; i++){
				// After the tag, the payload holds value then suit for each deck: deck i reads
				// bytes 2i+1 and 2i+2, and the buffer stores them swapped as suit then value. With
				// 4 decks and a 9-byte message, deck 3 reads bytes 7 and 8; a shorter message
				// leaves the missing decks at -1.
				if (i*2+2 < buf.length) {
					value = buf[(i*2)+1];
					suit = buf[i*2+2];
				} else {
					value = -1;
					suit = -1;
				}
				if(value>-1 && value<13 && suit>-1 && suit<4){
					if(contestantCards != null){
						contestantCards.put((byte) suit);	
						contestantCards.put((byte) value);
					}
				}else{
					if(contestantCards != null){
						contestantCards.put((byte) -1);	
						contestantCards.put((byte) -1);
					}
				}
				// Runs on every pass, so all home decks are redrawn after each pair is stored.
				loadContestantCards();
			}
	    }
	}
	
    public void broadcastScore() {
        // Needs mParticipants, mMyId and mRoomId from onConnectedToRoom; each joined peer other
        // than this player gets mMsgBuf as a reliable message, with no send-result callback.
        for (Participant p : mParticipants) {
            String pid = p.getParticipantId();
            if (pid.equals(mMyId))
                continue;
            if (p.getStatus() != Participant.STATUS_JOINED)
                continue;
            Games.RealTimeMultiplayer.sendReliableMessage(client, null, mMsgBuf,
                    mRoomId, p.getParticipantId());
        }
    }
    
    public void resolveResult(int request, int response, Intent data){
    	switch (request) {
    	case  RC_SELECT_PLAYERS:
    		// returning from the 'Select players' dialog

    		handleSelectPlayersResult(response, data);
    		break;
    	case  RC_INVITATION_INBOX:
    		// returning from the 'Invitation inbox' dialog

    		handleInvitationInboxResult(response, data);
    		break;
    	case  RC_WAITING_ROOM:
    		if (response == Activity.RESULT_OK) {
            	// Only the dealing device starts the game after a successful wait, and clearing
            	// the flag stops a later waiting-room result from dealing again.
            	if(mainDevice){
            		mCallback.startMultiplayMode();
            		mCallback.dealCards4MP();
        			mainDevice = false;
            	}
            }else if (response == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
                
                // Leaving or cancelling the waiting room both drop the room.
                leaveRoom();
            }else if (response == Activity.RESULT_CANCELED) {
            	
            	leaveRoom();
            }
    		break;
    		default:
    			break;
		}
    }
    
    /**
     * Used when accepting invitations; it registers this helper for room, message and room-status
     * callbacks.
     */
    private RoomConfig.Builder makeBasicRoomConfigBuilder() {
        return RoomConfig.builder(this)
                .setMessageReceivedListener(this)
                .setRoomStatusUpdateListener(this);
    }
}
