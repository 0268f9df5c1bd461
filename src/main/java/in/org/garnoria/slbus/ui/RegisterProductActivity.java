package in.org.garnoria.slbus.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garnoria.apps.ui.UIUtils;

import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.webservice.RegisterProductTask;

import java.util.ArrayList;
import java.util.Date;

/**
 * Product registration for a new user: the owner's details, the unit's serial numbers and its date
 * of purchase for the uuids in NOT_REGISTER_UUID_LIST, sent through RegisterProductTask, which
 * closes the form once the product is registered.
 */
public class RegisterProductActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout());
        findViewById(R.id.closeBtn).setOnClickListener(v -> finish());
        UIUtils.showDatepicker(R.id.dopBtn);
        findViewById(R.id.registerBtn).setOnClickListener(v -> register());
    }

    protected int layout() {
        return R.layout.activity_register_product;
    }

    private void register() {
        String email = text(R.id.emailEd);
        String password = text(R.id.passEd);
        if (email.length() == 0) {
            Toast.makeText(getApplicationContext(), "Please enter email", Toast.LENGTH_SHORT).show();
            return;
        } else if (password.length() == 0) {
            Toast.makeText(getApplicationContext(), "Please Enter Password", Toast.LENGTH_SHORT).show();
            return;
        }
        Date dop = UIUtils.getFormatedDate(((Button) findViewById(R.id.dopBtn)).getText().toString(), UIUtils.DATE_FORMAT);
        @SuppressWarnings("unchecked")
        ArrayList<String> uuidList = (ArrayList<String>) getIntent().getSerializableExtra("NOT_REGISTER_UUID_LIST");
        new RegisterProductTask((o, s) -> { }, true, this, text(R.id.nameEd), text(R.id.adr1Ed), text(R.id.adr2Ed),
                text(R.id.cityEd), text(R.id.pinEd), email, text(R.id.mobileEd), password, uuidList, text(R.id.iduEd),
                text(R.id.oduEd), dop != null ? dop.getTime() : 0L, getIntent().getStringExtra("DTYPE"), text(R.id.stateEd),
                text(R.id.countryEd)).execute();
    }

    /** A field's text; empty for a field that this form does not have. */
    private String text(int id) {
        EditText editText = findViewById(id);
        return editText != null ? editText.getText().toString().trim() : "";
    }
}
