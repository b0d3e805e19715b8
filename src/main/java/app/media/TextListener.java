package app.media;

/** Общий интерфейс для заданного успехом события целиком возвращающий результат запроса */
public interface TextListener {
	public void onError(String result);
	public void onSuccess(String result);
}
