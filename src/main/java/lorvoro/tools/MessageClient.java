/*
 * Connects a component to one MessageServer using enum-typed messages. registerClient files the
 * client under each constant in messages and then calls registeredWithServer, which flushes
 * anything sent earlier. After that, sendMessageToServer reaches the server directly, and the
 * server answers through onReceiveFromServer. locker guards the server field and the pending
 * queue.
 */
package lorvoro.tools;

import java.util.ArrayList;

public class MessageClient<M extends Enum<M>> {
	/**
	 * Message types this client wants to hear; null or empty means registerClient subscribes it to
	 * nothing, so it can only send.
	 */
	final M[] messages;
	
	@SafeVarargs
	public MessageClient(M... messages)
	{
		this.messages = messages;
	}
	
	public MessageClient()
	{
		this((M[]) null);
	}
	
	/* for messages received before client is registered and server notified/initialized (allows pre-registration messages) */
	private static final class Message<C extends Enum<C>>
	{
		public final C msg;
		public final Object obj;
		public final long val1;
		public final long val2;
		
		public Message(C msg, long val1, long val2, Object obj)
		{
			this.msg = msg;
			this.obj = obj;
			this.val1 = val1;
			this.val2 = val2;
		}
		
		@Override
		public String toString()
		{
			return msg + " val1 = " + val1 + " val2 = " + val2 + " Obj " + obj;
		}
	}
	
	private volatile Object locker = new Object();
	
	private MessageServer<M> server;
	
	private final ArrayList<Message<M>> messagequeue = new ArrayList<Message<M>>(1);
	
	public final void registeredWithServer(MessageServer<M> server)
	{
		MessageServer<M> oldserver = this.server;
		// Switching servers detaches the client from the old one first.
		if(server != oldserver && oldserver != null)oldserver.unregisterClient(this);
		synchronized(locker)
		{
			this.server = server;
			// Queued messages are replayed in the order sent while locker is held, so a concurrent
			// send waits and cannot overtake them.
			for(Message<M> msg : messagequeue)
			{
				server.onReceiveFromClient(msg.msg, msg.val1, msg.val2, msg.obj);
			}
			
			messagequeue.clear();
		}
	}
	
	final void unregisterFromServer(MessageServer<M> server)
	{
		synchronized(locker)
		{
			// Clearing server before calling back stops the recursion: unregisterClient calls this
			// method again for each list it empties, and the identity check now fails.
			if(server == this.server)
			{
				this.server = null;
				server.unregisterClient(this);
			}
		}
	}
	
	protected void onReceiveFromServer(M msg, long val1, long val2, Object obj)
	{
	}
	
	public final void sendMessageToServer(M msg, long val1, long val2,Object obj)
	{
		// The server's handler runs on the caller's thread with locker held.
		synchronized(locker)
		{
			MessageServer<M> srv = this.server;
			if(srv != null)srv.onReceiveFromClient(msg, val1, val2,obj);
			else messagequeue.add(new Message<M>(msg, val1, val2,obj));
		}
	}

	public final void sendMessageToServer(M msg)
	{
		sendMessageToServer(msg, 0, 0, null);
	}

	public final void sendMessageToServer(M msg, Object obj)
	{
		sendMessageToServer(msg, 0, 0, obj);
	}
	
	public final void sendMessageToServer(M msg, long val1)
	{
		sendMessageToServer(msg, val1, 0, null);
	}
	
	public final void sendMessageToServer(M msg, long val1, long val2)
	{
		sendMessageToServer(msg, val1, val2, null);
	}
	
	public final void sendMessageToServer(M msg, long val1, Object obj)
	{
		sendMessageToServer(msg, val1, 0, obj);
	}
	
	public final void kill()
	{
		MessageServer<M> srv = server;
		if(srv == null)return;
		unregisterFromServer(srv);
	}
	
	@Override
	protected void finalize() throws Throwable {
		kill();
	}
	
	public boolean isConnectedToServer()
	{
		return (server != null);
	}
	
	public MessageServer<M> getServer()
	{
		return server;
	}
}
