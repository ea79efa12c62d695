/*
 * Handles one message type for a MessageServer, which indexes it by ordinal; by default it rejects
 * client sends and ignores register and unregister events.
 */
package lorvoro.tools;

public abstract class MessageHandler<M extends Enum<M>> {
	protected final M msg;
	
	protected MessageHandler(M msg)
	{
		this.msg = msg;
	}
	
	protected void onReceiveFromClient(long val1, long val2, Object obj)
	{
		throw new IllegalArgumentException("Client not supposed to send " + msg);
	}
	
	protected void onNewClientRegistered(MessageClient<M> client)
	{
	
	}
	
	protected void onUnregisterClient(MessageClient<M> client)
	{
	
	}

}
