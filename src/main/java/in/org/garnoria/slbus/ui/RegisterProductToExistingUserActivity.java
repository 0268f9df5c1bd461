package in.org.garnoria.slbus.ui;

import in.org.garnoria.slbus.R;

/**
 * Product registration to an existing account: RegisterProductActivity's form with only the
 * account's email and password, the serial numbers and the date of purchase.
 */
public class RegisterProductToExistingUserActivity extends RegisterProductActivity {

    @Override
    protected int layout() {
        return R.layout.activity_register_product_existing_user;
    }
}
