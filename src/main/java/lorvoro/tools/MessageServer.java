/*
 * Routes enum-typed messages between one server and many MessageClient instances. The constructor
 * builds, per enum ordinal, a list of subscribed clients and at most one MessageHandler. Client
 * sends go to the handler for that type, and server sends go to every client in that type's list.
 * registerClient and unregisterClient keep the lists and handler hooks in step with each client's
 * own server field, and kill detaches every client.
 */
package lorvoro.tools;

import java.lang.reflect.Array;
import java.util.List;

public abstract class MessageServer<M extends Enum<M>> {

	private final ExpandingArray<Object>[] clients;
	
	private final MessageHandler<M>[] handlers;
	
	private final M[] allvalues;
	
	/**
	 * allvalues must cover every constant in ordinal order, because each array here is sized by
	 * its length and indexed by ordinal; getAndInitHandlers runs inside this constructor, before
	 * any subclass field initializers.
	 */
	public MessageServer(M[] allvalues)
	{
		this.allvalues = allvalues;
		clients = (ExpandingArray<Object>[])Array.newInstance(ExpandingArray.class, allvalues.length);
		for(int i = 0 ; i < allvalues.length ; i++)clients[i] = new ExpandingArray<Object>(Object.class);
		handlers = (MessageHandler<M>[])new MessageHandler[allvalues.length];
		
		for(MessageHandler<M> hndl : getAndInitHandlers())
		{
			// Two handlers for one constant throw, so each type has at most one handler.
			if(handlers[hndl.msg.ordinal()] != null)throw new IllegalArgumentException("Multiple handlers defined for " + hndl.msg);
			handlers[hndl.msg.ordinal()] = hndl;
		}
	}
	
	protected abstract List<MessageHandler<M>> getAndInitHandlers();
	
	protected final void sendMessageToClients(M msg, long val1, long val2, Object obj)
	{
		final ExpandingArray<Object> array = clients[msg.ordinal()];
		// The list stays locked for the whole broadcast and is unlocked in finally even if a
		// client throws; size is read after locking so it matches the array taken.
		final Object[] all = array.getAndLock();
		try{
			int size = array.size();
			for(int i = 0 ; i < size ; i++)((MessageClient<M>)(all[i])).onReceiveFromServer(msg, val1, val2, obj);
		}finally{
			array.unlock();
		}
	}

	protected final void sendMessageToClients(M msg)
	{
		sendMessageToClients(msg, 0, 0, null);
	}
	
	protected final void sendMessageToClients(M msg, Object obj)
	{
		sendMessageToClients(msg, 0, 0, obj);
	}
	
	protected final void sendMessageToClients(M msg, long val1)
	{
		sendMessageToClients(msg, val1, 0, null);
	}
	
	protected final void sendMessageToClients(M msg, long val1, long val2)
	{
		sendMessageToClients(msg, val1, val2, null);
	}
	
	protected final void sendMessageToClients(M msg, long val1,Object obj)
	{
		sendMessageToClients(msg, val1, 0, obj);
	}
	
	protected final void sendMessageToClient(MessageClient<M> client, M msg, long val1, long val2, Object obj)
	{
		// Goes straight to the client, whether or not it is subscribed to msg.
		client.onReceiveFromServer(msg, val1, val2, obj);
	}
	
	protected final void sendMessageToClient(MessageClient<M> client, M msg)
	{
		sendMessageToClient(client, msg, 0, 0, null);
	}
	
	protected final void sendMessageToClient(MessageClient<M> client, M msg, Object obj)
	{
		sendMessageToClient(client, msg, 0, 0, obj);
	}

	protected final void sendMessageToClient(MessageClient<M> client, M msg, boolean t)
	{
		// true is sent as val1 = 1, false as 0.
		sendMessageToClient(client, msg, (t ? 1 : 0), 0, null);
	}
	
	protected final void sendMessageToClient(MessageClient<M> client, M msg, long val1)
	{
		sendMessageToClient(client, msg, val1, 0, null);
	}
	
	protected final void sendMessageToClient(MessageClient<M> client, M msg, long val1, long val2)
	{
		sendMessageToClient(client, msg, val1, val2, null);
	}
	
	protected final void sendMessageToClient(MessageClient<M> client, M msg, long val1, Object obj)
	{
		sendMessageToClient(client, msg, val1, 0, obj);
	}
	
	protected final int getClientsCountForMessage(M msg)
	{
		return clients[msg.ordinal()].size();
	}

	public void onReceiveFromClient(M msg, long val1, long val2, Object obj)
	{
		MessageHandler<M> handler = handlers[msg.ordinal()];
		if(handler == null)throw new IllegalArgumentException("Server cannot handle message " + msg );
		handler.onReceiveFromClient(val1, val2, obj);
	}

	public final MessageServer<M> registerClient(MessageClient<M> client)
	{
		Enum<M>[] msgs = client.messages;
		if(msgs == null || msgs.length == 0)
		{
			client.registeredWithServer(this);
			return this;
		}
		
		for(Enum<M> msg : msgs)
		{
			// addIfNoExist returns false for a client already in the list, so a repeat
			// registration does not notify the handler twice.
			if(!clients[msg.ordinal()].addIfNoExist(client))continue;
			MessageHandler<M> hndl = handlers[msg.ordinal()];
			if(hndl != null)hndl.onNewClientRegistered(client);
		}
		
		// The client's server is set only after the handlers have seen it, so its queued messages
		// arrive after onNewClientRegistered.
		client.registeredWithServer(this);
		return this;
	}
	
	protected void reRegisterClients()
	{
		// Calls onNewClientRegistered again for every client in every type's list, each under that
		// list's lock.
		for(int j = 0 ; j < clients.length ; j++)
		{
			final ExpandingArray<Object> array = clients[j];
			final Enum<M> msg = allvalues[j];
			final Object[] all = array.getAndLock();
			try {
				for(int i = 0 , count = array.size(); i < count ; i++)
				{
					MessageClient<M> client = (MessageClient<M>)all[i];
					MessageHandler<M> hndl = handlers[msg.ordinal()];
					if(hndl != null)hndl.onNewClientRegistered(client);
				}
			}finally{
				array.unlock();
			}
		}
	}
	
	public final void unregisterClient(MessageClient<M> client)
	{
		for(int j = 0 ; j < clients.length ; j++)
		{
			if(clients[j].removeIfExists(client))
			{
				// Only this message type's handler hears of it, once, as registerClient told it.
				MessageHandler<M> hndl = handlers[j];
				if(hndl != null)hndl.onUnregisterClient(client);
				// The first removal clears the client's server, and its callback re-enters this
				// method, which removes the client from the remaining lists; the outer loop then
				// finds nothing left.
				client.unregisterFromServer(this);
			}
		}
	}
	
	public final void kill()
	{
		for(ExpandingArray<Object> array : clients)
		{
			if(array == null)continue;
			final Object[] all = array.getAndLock();
			// A null backing array means nothing to visit, but the lock taken by getAndLock still
			// has to be released.
			if(all == null)array.unlock();
			else try {
					for(int i = 0, size = array.size() ; i < size ; i++)
					{
						Object client = all[i];
						if(client != null)((MessageClient<M>)client).unregisterFromServer(this);
					}
			}finally{
				array.unlock();
			}
		}

		// Every list is emptied at the end so no client stays subscribed.
		for(ExpandingArray<Object> array : clients)array.clear();

	}
	
	@Override
	protected void finalize() throws Throwable {
		kill();
	}
	
	
}
