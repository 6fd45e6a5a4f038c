package pelmedor.views;

/** Value Object **/
public class SVNServerInfo {
	
	private String ip;
	private int port = 3690;
	
	public SVNServerInfo() {
		
	}
	
	public String getIp() {
		return ip;
	}
	public int getPort() {
		return port;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public void setPort(int port) {
		this.port = port;
	}
}
