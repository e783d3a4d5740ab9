package imagemed.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/** Logs as syslog(3) does: each message is a datagram "<PRI>ident: message" to the syslog daemon on
 * UDP port 514 of this machine, with PRI = facility * 8 + level. */
public class Syslog
		{
		private final String m_ident;
		private final int m_facility;
		private final DatagramSocket m_socket;

		/** As openlog(3); facility is local0 to local7, or user where null. The option is not used. */
		public Syslog(String ident, int option, String facility) throws IOException
			{
			m_ident = ident;
			m_facility = facility==null || "user".equals(facility) ? 1 : 16+Integer.parseInt(facility.substring(5));
			m_socket = new DatagramSocket();
			}

		public void syslog(int level, String message)
			{
			byte[] data = ("<"+(m_facility*8+level)+">"+m_ident+": "+message).getBytes(StandardCharsets.UTF_8);
			try
				{
				m_socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 514));
				}
			catch(IOException e)
				{
				Helper.ERRORLOG(m_ident, Helper.throwable2String(e));
				}
			}
		}
