package app.media;

public interface TextCallback {
	
	/** Возвращает строку результата */
	public void onSuccess(String result);

	/** В случае ошибки возвращает сообщение об ошибке */
	public void onError(String message);

}
