/*
 * Callbacks that report the results of login, registration and password change, report readiness,
 * and answer a query for an address.
 */
package framework;

/**
 * MainControl 向界面发出的通知
 */
public interface INotify {
    String getAddress();

    void onLogin(boolean bok);

    void onUserRegister(long id);

    void onChangePassword(boolean bok);

    void onReady();
}
