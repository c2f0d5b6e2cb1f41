package com.garbenor.waiqing.tools;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The network checks of the self-check: name lookup, ping and an open port.
 */
public class NetworkUtils {

	/**
	 * The address a host name (or an ip text) stands for; null when it can't be looked up.
	 */
	public static InetAddress getIpInetAddress(String host){
		try{
			return InetAddress.getByName(host);
		}catch(Exception e){
			return null;
		}
	}

	public static boolean isAvailableByDns(String host){
		return getIpInetAddress(host) != null;
	}

	/**
	 * One ping, waiting at most a second.
	 */
	public static boolean isAvailableByPing(String ip){
		try{
			Process p = Runtime.getRuntime().exec(new String[]{"ping", "-c", "1", "-w", "1", ip});
			return p.waitFor() == 0;
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Whether a connection to the port opens within 3 seconds.
	 */
	public static boolean isPortOpen(String ip, int port){
		Socket socket = new Socket();
		try{
			socket.connect(new InetSocketAddress(ip, port), 3000);
			return true;
		}catch(Exception e){
			return false;
		}finally{
			try{
				socket.close();
			}catch(Exception e){
			}
		}
	}
}
