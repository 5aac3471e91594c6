/*
 * Groups one abstract BankSignService subclass per bank signing operation. Each one only forwards
 * its constructor, so callers outside the package can create them even though the base constructor
 * is not visible there. Callers still supply the three result callbacks, for example with an
 * anonymous subclass. All of them except CheckCert take the command type from the message's comTy.
 */
package com.cyritro.pot.smart.banksign;

import android.content.Context;

public class BankSignServiceCollect {
    public static abstract class ChangePWD extends BankSignService{
        public ChangePWD(Context context, BankSignMsg bankSignMsg) {
            super(context, bankSignMsg);
        }
    }

    public static abstract class DeleteCert extends BankSignService{
        public DeleteCert(Context context, BankSignMsg bankSignMsg) {
            super(context, bankSignMsg);
        }
    }

    public static abstract class IssueCert extends BankSignService{
        public IssueCert(Context context, BankSignMsg bankSignMsg) {
            super(context, bankSignMsg);
        }
    }

    public static abstract class RegisterBank extends BankSignService{
        public RegisterBank(Context context, BankSignMsg bankSignMsg) {
            super(context, bankSignMsg);
        }
    }

    public static abstract class Login extends BankSignService{
        public Login(Context context, BankSignMsg bankSignMsg) {
            super(context, bankSignMsg);
        }
    }

    // 인증서 존재여부 확인
    public static abstract class CheckCert extends BankSignService{
        public CheckCert(Context context, BankSignMsg bankSignMsg) {
            super(context, bankSignMsg);
        }

        @Override
        public String getCommandType() {
            return "98";
        }
    }

    public static abstract class Transfer extends BankSignService{
        public Transfer(Context context, BankSignMsg bankSignMsg) {
            super(context, bankSignMsg);
        }
    }
}
