/*
 * Reports the account fetch's result and encryption flag to its caller.
 */
package com.elvalio.revetwofa.login;


public interface TaskCallback {
    void GetAllAccountsTaskComplete(String result,Boolean accountsEncryption);

}
