package app.media;

/** Общий интерфейс для событий успех/ошибка */
public interface TaskListener {
	public void onFailure();
	public void onSuccess();
}
