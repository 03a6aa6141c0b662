/*
 * Collects a full name, email, password and confirmation from the registration layout and checks
 * them when the register button is pressed. An empty field or a mismatched confirmation shows a
 * dismissable dialog. Otherwise a BackgroundTask is started with the action string "register" and
 * the entered values.
 */
package com.ralvolio.ralvolio_rental;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class RegisterActivity extends AppCompatActivity {
    EditText name,email,password,password_confirmation;
    Button btn_register;
    /**
     * Rebuilt on every failed check, so each click gets a new dialog instead of reusing the last
     * one.
     */
    AlertDialog.Builder builder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        name = findViewById(R.id.full_name_field);
        email = findViewById(R.id.email_address_field);
        password = findViewById(R.id.password_field);
        password_confirmation = findViewById(R.id.password_confirm_field);
        btn_register = findViewById(R.id.btn_register_new_account);


        btn_register.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                // A field counts as empty only when its text is exactly the empty string, so a
                // value made only of spaces passes this check.
                if(name.getText().toString().equals("") || email.getText().toString().equals("") || password.getText().toString().equals("") || password_confirmation.getText().toString().equals("")){
                    builder = new AlertDialog.Builder(RegisterActivity.this);
                    builder.setTitle("صحح الاخطاء");
                    builder.setMessage("جميع الحقول ضرورية");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else if(!password.getText().toString().equals(password_confirmation.getText().toString())){
                    // Reached only when all four fields are non-empty, so this comparison never
                    // sees a blank password.
                    builder = new AlertDialog.Builder(RegisterActivity.this);
                    builder.setTitle("صحح الاخطاء");
                    builder.setMessage("كلمة المرور وتأكيدها غير متطابقين");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Once the user acknowledges the mismatch, both password fields are
                            // cleared and name and email stay as typed.
                            password.setText("");
                            password_confirmation.setText("");
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }else{
                    BackgroundTask backgroundTask = new BackgroundTask(RegisterActivity.this);
                    // The confirmation is not passed on because it only served the comparison
                    // above. The task receives the action name first, then name, email and
                    // password in that order.
                    backgroundTask.execute("register", name.getText().toString(), email.getText().toString(), password.getText().toString());

                }
            }
        });
    }
}
