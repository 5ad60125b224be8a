package com.jallevex.mgp;

import java.util.ArrayList;

@SuppressWarnings("unused")
public final class MgpNetwork
{
	private String          m_ip   = "server.example";
	private int             m_port = 80;
	private String          m_apn;
	private final ArrayList<MgpSock> m_list;
	private final ArrayList<Thread>  m_threads;

	/**
	 * Incremented before use, so the first session id is 1.
	 */
	private int             m_increment = 0;// id of the last session
	private final ArrayList<MgpSock> m_sockets = new ArrayList<MgpSock>(); // not launched yet
	private MgpEngine       m_engine;   // ptr to engine
	
	public MgpNetwork(MgpEngine engine)
	{
		super();
		m_list    = new ArrayList<MgpSock>();
		m_threads = new ArrayList<Thread>();
		m_engine = engine;
	}
	
	// release the socket which is blocked
	
	public void unblock(int id)
	{
		int index = find(id);
		if (index != -1)
		{
			MgpSock socket = m_list.get(index);
			socket.unblock();	
		}
	}
	
	public void unblock(int id, int data)
	{
		int index = find(id);
		if (index != -1)
		{
			MgpSock socket = m_list.get(index);
			socket.unblock(data);	
		}
	}
	
	private String apnList()
	{
		return m_engine.m_connection.getList();
	}
	
	private String getApn()
	{
		return m_apn;
	}
	
	private void setApn(String apn)
	{
		m_apn = apn;
		m_engine.m_connection.setApn(apn);
	}
	
	private String getIp()
	{
		return m_ip;
	}
	
	private void setIp(String ip)
	{
		m_ip = ip;
	}
	
	private int getPort()
	{
		return m_port;
	}
	
	private void setPort(int port)
	{
		m_port = port;
	}
	
	private int sendData(byte[] buffer)
	{
		m_increment++;
		
		// Sends through the connection's proxy address when one is set.
		if (m_engine.m_connection.isProxy())
		{
			String ip   = m_engine.m_connection.getIp();
			int    port = m_engine.m_connection.getPort();
			m_sockets.add(new MgpSock(m_increment, ip, port, buffer, m_engine.m_handler));
		}
		else
		{
			m_sockets.add(new MgpSock(m_increment, m_ip, m_port, buffer, m_engine.m_handler));
		}

		launch();
		
		// The id is returned even when launch is deferred. The socket then waits in m_sockets
		// with any others sent meanwhile.
		return m_increment; // return session ID
	}

	public void launch()
	{
		// start the pending sockets unless the connection is still pending
		while (!m_sockets.isEmpty() && !m_engine.m_connection.isPending())
		{
			MgpSock socket = m_sockets.remove(0);
			m_list.add(socket);
			
			// create thread with sock object
			Thread thread = new Thread(socket);
			// The name must be the decimal id, because findThread matches on it.
			thread.setName("" + socket.id());
			thread.start();
			m_threads.add(thread);
		}
	}
	
	private void closeSocket(int id)
	{
		int index = find(id);   // find id
		
		if (index != -1)
		{
            m_list.remove(index).close(); // remove from m_list and close, so nothing more is reported
		}
		else
		{
			for (int i = m_sockets.size() - 1; i >= 0; i--)
			{
				if (m_sockets.get(i).id() == id) m_sockets.remove(i); // drop the socket not launched yet
			}
		}
		
		index = findThread(id);// find thread id
		
		if (index != -1)
		{
			Thread t = m_threads.remove(index); // remove from m_threads
			// Removal alone does not stop the thread.
			t.interrupt();// and interrupt it
		}
	}
	
	private void disconnect()
	{
	}
	
	
	/**
	 * Linear search that returns -1 when no socket has the id.
	 */
	private int find(int id)
	{
		int index  = -1;   // the index of current reference MgpSock object
		int size   = m_list.size();
		
		for (int i = 0; i < size; i++)
		{
			if (m_list.get(i).id() == id) { index = i; break; }
		}
		
		return index;
	}
	
	private int findThread(int id)
	{
		int index    = -1; // index of the thread named after the id
		int size     = m_threads.size();

		for (int i = 0; i < size; i++)
		{
			if (m_threads.get(i).getName().equals("" + id)) { index = i; break; }
		}
		return index;
	}
}
