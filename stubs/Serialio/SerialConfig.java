// Stand-in for the native serial library's port configuration: buffer lengths only.
package Serialio;

public class SerialConfig {
	private int rxLen = 4096, txLen = 4096;

	public int getRxLen() { return rxLen; }
	public void setRxLen(int len) { rxLen = len; }
	public int getTxLen() { return txLen; }
	public void setTxLen(int len) { txLen = len; }
}
