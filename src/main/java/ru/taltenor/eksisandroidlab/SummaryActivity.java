package ru.taltenor.eksisandroidlab;

import androidx.appcompat.app.AppCompatActivity;

public class SummaryActivity extends AppCompatActivity {
}
