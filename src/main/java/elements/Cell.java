package elements;

import java.io.DataInputStream;

/**
 * One mission cell: a state and the cell conditions read by quests, gates and cartoons.
 * keys[r][i] names another cell whose state must be expected[r][i]: row 0 lists the preconditions
 * of an offer, row 2 the completion or gate conditions, row 3 the cells set when a gate opens.
 * requirements rows are {type, amount}: 1 gold, 2 米币, above 9 an item id.
 */
public final class Cell {

	public int state;

	public String keys[][] = new String[4][];

	public int expected[][] = new int[4][];

	public int requirements[][];

	public void load(DataInputStream in) throws Exception {
		state = in.readByte();
		// The four key rows are stored in order. Each is a count byte, then per entry a UTF key
		// and a signed expected byte.
		for (int r = 0; r < 4; r++) {
			// A negative count byte throws NegativeArraySizeException and ends the load.
			int n = in.readByte();
			keys[r] = new String[n];
			expected[r] = new int[n];
			for (int i = 0; i < n; i++) {
				keys[r][i] = in.readUTF();
				expected[r][i] = in.readByte();
			}
		}
		// The requirements are a count byte, then per row a type byte and a 4-byte amount.
		requirements = new int[in.readByte()][2];
		for (int i = 0; i < requirements.length; i++) {
			requirements[i][0] = in.readByte();
			requirements[i][1] = in.readInt();
		}
	}
}
