package app.media;

public interface TextCallback {
	
	/** В случае ошибки возвращает сообщение об ошибке */
	public void onError(String message);

	/** Возвращает строку результата */
	public void onSuccess(String result);

}
