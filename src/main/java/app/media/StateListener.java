package app.media;

/** Общий интерфейс для заданного успехом события публикующий результат запроса */
public interface StateListener {
	public void onReady();
	public void onFailed();
}
