/*
 * Mutable record of one chat event: a type code, sender and receiver, content, timestamp, status
 * and priority, plus a title and extra text. The constructors put a nickname in title and a
 * signature in extra. File-offer code reuses the same fields under other names, so priority,
 * sender and content double as transfer id, remote user and path.
 */
package cn.syvilor.messenger.model;

public final class ChatMessage {

	private int type;

	private String sender;

	private String title;

	private String extra;

	private long timestamp;

    private String content;
    
    private int priority;
    
    public final int getType() {
		return type;
	}

	private int status;

	private String receiver;

	public final void setSender(String sender) {
		this.sender = sender;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final String getSender() {
		return sender;
	}
	
	public final void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

    public ChatMessage() {	    
    }
    
    /**
     * Status and priority stay 0 until they are set.
     */
    public ChatMessage(int type, String sender, String receiver, String content, String nickName, String signature, long timestamp) {
	    this.type = type;
	    this.sender = sender;
	    this.receiver = receiver;
	    this.content = content;	    
	    this.title = nickName;
	    this.extra = signature;
	    this.timestamp = timestamp;	    
	}

    /**
     * Leaves receiver and content null, for events that carry only a caller.
     */
    public ChatMessage(int type, String caller, String nickName, String signature, long timestamp) {
	    this.type = type;        
	    this.sender = caller;
	    this.title = nickName;
	    this.extra = signature;
	    this.timestamp = timestamp;	    
	}

	/**
	 * Only sender and time are set; type, status and priority are 0 and the texts are null.
	 */
	public ChatMessage(String contact, long currentTimeMillis) {
		this.sender = contact;
		this.timestamp = currentTimeMillis;
	}

	public final String getContent() {
		return content;
	}

	public final void setContent(String content) {
		this.content = content;
	}

	public final void setPriority(int priority) {
		this.priority = priority;
	}

	public final String getExtra() {
		return extra;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final String getTitle() {
		return title;
	}

	public final int getStatus() {
		return status;
	}

	public final int getPriority() {
		return priority;
	}

	// Names of the file-offer answer (AOA): the offer's transaction id, the session it came in and
	// the value the offer carried (the same fields the busy answer passes).
	public final int getTransferId() {
		return priority;
	}

	public final String getRemoteUser() {
		return sender;
	}

	public final String getFilePath() {
		return content;
	}

	// The file name is the extra of a file offer (both constructors put it there).
	public final String getFileName() {
		return extra;
	}

	public final void setFileName(String fileName) {
		extra = fileName;
	}

	/**
	 * Writes type, so getType returns what was passed here.
	 */
	public final void setState(int state) {
		type = state;
	}
}
