import java.util.Vector;

/**
 * One line of mangascenes.txt: cover image | picture paths | text | choice title | choices | next
 * scenes, the lists separated by ',' and the choices by ';'.
 */
public final class Scene {
	private String coverImage;
	private String[] imagePaths;
	private String text;
	private String choiceTitle;
	private String[] choices;
	private int[] nextScenes;

	public Scene(String line) {
		String[] fields = Scene.split(line, '|');
		// Exactly six fields are required, and empty fields count, so "|||||1" passes while a line
		// with a '|' too many or too few throws.
		if (fields.length != 6) {
			throw new IllegalArgumentException("Bad scene: " + line);
		}
		this.coverImage = fields[0];
		this.imagePaths = Scene.split(fields[1], ',');
		this.text = fields[2];
		this.choiceTitle = fields[3];
		this.choices = Scene.split(fields[4], ';');
		String[] next = Scene.split(fields[5], ',');
		this.nextScenes = new int[next.length];
		for (int index = 0; index < next.length; ++index) {
			// A next entry that is not a whole number, such as "x", throws NumberFormatException
			// and so rejects the whole line; negative values such as -1 are kept.
			this.nextScenes[index] = Integer.parseInt(next[index]);
		}
	}

	// An empty value gives an empty array, so no list is ever null.
	private static String[] split(String value, char separator) {
		Vector parts = new Vector();
		if (value.length() != 0) {
			int start = 0;
			int end;
			while ((end = value.indexOf(separator, start)) != -1) {
				parts.addElement(value.substring(start, end));
				start = end + 1;
			}
			// The piece after the last separator is always added, so n separators give n+1 pieces
			// and "a," gives "a" and "".
			parts.addElement(value.substring(start));
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public final String getCoverImage() {
		return this.coverImage;
	}

	public final String[] getImagePaths() {
		return this.imagePaths;
	}

	public final String getText() {
		return this.text;
	}

	public final String getChoiceTitle() {
		return this.choiceTitle;
	}

	public final String[] getChoices() {
		return this.choices;
	}

	public final int[] getNextScenes() {
		return this.nextScenes;
	}
}
