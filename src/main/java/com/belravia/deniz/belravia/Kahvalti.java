package com.belravia.deniz.belravia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Shows the list downloaded from URL on two pages: page 1 has the daily list, page 2 the part from
 * "Kumanya Listesi" on. The text is cached in kahvalti.dat as readUTF records.
 */
public class Kahvalti extends AppCompatActivity {
    /**
     * Static state shared with the fragments: listeyiYenile sets these fields and onCreateView
     * reads them. kahvaltiListesi holds the last record read.
     */
    static Boolean listeVarmi=false;
    String URL = "http://www.sksdb.hacettepe.edu.tr/new/post.php?id=1051&title=kahvalti-listesi";
    ProgressDialog progressDialog;
    static String kahvaltiListesi;
    static Adapterim Kahvalti_adaptor;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kahvalti);
        // Loaded before the pager adapter is set, so the fragments it creates see the cached text.
        listeyiYenile();
        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        //sayfayı yeniledğinde yapılacaklar
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Liste Güncelleniyor", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                // When the download completes, the activity restarts itself to show the new list.
                new FetchDescription().execute();
            }
        });
        //geri tuşuna basıldığında yapılacaklar
        FloatingActionButton btngeri = (FloatingActionButton) findViewById(R.id.fabgeri);
        btngeri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_kahvalti, menu);
        return true;
    }
    public void share(String str) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Hacettepe Yemekhane");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, str);
        sharingIntent.setPackage("com.whatsapp");
        startActivity(Intent.createChooser(sharingIntent, "Paylaşmak İçin Seçiniz"));
    }
    public void hatirlatma(String str){

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Section numbers start at 1. string_getir treats 1 as the daily list and any other
            // number as the kumanya list.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String str = null;
            switch (position) {
                case 0:
                    str="SECTION 1";
                    break;
                case 1:
                    str="SECTION 2";
                    break;
                case 2:
                    str="SECTION 3";
                    break;
            }
            return str;
        }
    }

    //Listviewleri yüklemek
    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_kahvalti, container, false);
            ListView listView=(ListView) rootView.findViewById(R.id.listView);
            List<yemekler> kahvaltilik=new ArrayList<yemekler>();
            // Each new fragment overwrites Kahvalti_adaptor. The adapter is created before rows
            // are added; it shares the list, so notifyDataSetChanged below shows them.
            Kahvalti_adaptor=new Adapterim(getActivity(),kahvaltilik);
            if(listeVarmi==true) {
                // Builds seven rows, one per weekday. string_getir also reads günler[i + 1], so
                // the table holds an eighth entry after Pazar.
                for (int i = 0; i < 7; i++) {

                    String yaz = string_getir("section_number", i);
                    kahvaltilik.add(new yemekler(yaz, false));
                }
            }
            else{
                kahvaltilik.add(new yemekler("Lütfen Listeyi Yenileyin", false));
            }
            listView.setAdapter(Kahvalti_adaptor);
            Kahvalti_adaptor.notifyDataSetChanged();
            return rootView;

        }
        //Kumanya listesi ayrırt etmek
        private String string_getir(String argSectionNumber, int i) {
            // Returns day i's text, from the first occurrence of that day's name up to but not
            // including the next day's name. For "Pazartesi: a Salı: b" and i = 0 the result is
            // "Pazartesi: a ". Section 1 searches the whole text, section 2 only from "Kumanya
            // Listesi" on.
            String str = "";
            String günler[] = {"Pazartesi","Salı","Çarşamba","Perşembe","Cuma","Cumartesi","Pazar\n","olmayangün"};
            int bas , son;
            int sonuc=kahvaltiListesi.indexOf("Kumanya Listesi");

            if(getArguments().getInt(ARG_SECTION_NUMBER)==1){
                //Sabahkı listeyi döndürüyor
                bas=kahvaltiListesi.indexOf(günler[i]);
                son=kahvaltiListesi.indexOf(günler[i+1]);
                if(bas!=-1 && son!=-1) {
                    str+=kahvaltiListesi.substring(bas, son);
                }
                else{
                    // If this day's name is missing before the kumanya heading, the update prompt
                    // is shown. Otherwise the day's text runs up to the "Kumanya Listesi" heading,
                    // or to the end when there is none.
                    if(bas==-1 || (sonuc!=-1 && sonuc<bas)){
                        str=str+ "Lütfen Listeyi Güncelleyin";
                    }
                    else{
                        str=kahvaltiListesi.substring(bas,sonuc!=-1 ? sonuc : kahvaltiListesi.length());
                    }
                }
            }else {
                if(sonuc!=-1) {
                    String kumanya = kahvaltiListesi.substring(sonuc, kahvaltiListesi.length());
                    bas = kumanya.indexOf(günler[i]);
                    son = kumanya.indexOf(günler[i + 1]);
                    if (bas != -1 && son != -1) {
                        str=str+kumanya.substring(bas, son);
                    } else if (bas != -1) {
                        // When no later day's name follows, the text runs to the end of the
                        // kumanya part.
                        str=str+kumanya.substring(bas,kumanya.length());
                    }
                    else{
                        // A day absent from the kumanya part gets a row naming that day.
                        str=str+günler[i]+" günü kumanya menüsü bulunmamaktadır.";
                    }
                }
                else {
                    str=str+"Lütfen Listeyi Güncelleyin";
                }
            }
            return str;
        }

    }
    private class FetchDescription extends AsyncTask<Void,Void,Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            // The cache is emptied only when the first record arrives, so a failed download keeps
            // kahvalti.dat as it was.
            try {
                Document doc = Jsoup.connect(URL).get();
                //geri donecek text den istenilenleri seçmek
                Elements select = doc.select(".hentry__content");
                int a = 0;
                String str = "";
                // Each .hentry__content element becomes one record, in page order, until an
                // element with empty text is reached. Reading past the last element throws, and
                // the catch below ends the loop while keeping the records already written.
                while (true) {
                    if (select.get(a).text().isEmpty()) {
                        break;
                    }
                    str = select.get(a).toString();
                    // <br /> tags are turned into newlines before other tags are stripped, or the
                    // tag regex would drop them. Only the entities listed are decoded, and &nbsp;
                    // becomes a newline.
                    str = str.replaceAll("<br />", "\n");
                    str = str.replaceAll("\\<.*?>", "");
                    str = str.replaceAll("&Ccedil;", "Ç");
                    str = str.replaceAll("&ccedil;", "ç");
                    str = str.replaceAll("&uuml;", "ü");
                    str = str.replaceAll("&Uuml;", "Ü");
                    str = str.replaceAll("&Ouml;", "Ö");
                    str = str.replaceAll("&nbsp;", "\n");
                    str = str.replaceAll("&ouml;", "ö");
                    if (a == 0) clearFile();
                    DosyayaYaz(str);
                    a++;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid){
            // Restarting with the same intent rebuilds the pager, so the fragments read the new
            // text.
            listeyiYenile();
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }
    /**
     * Opening without MODE_APPEND truncates kahvalti.dat. Nothing is written, so the file ends
     * empty.
     */
    private void clearFile(){
        try{
            FileOutputStream fosc=openFileOutput("kahvalti.dat",MODE_PRIVATE);
            DataOutputStream dosc = new DataOutputStream(fosc);
            dosc.writeBytes("");
            fosc.close();
        }
        catch(Exception ex) {
            Toast.makeText(Kahvalti.this,ex.getMessage(),Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Reads every record, so kahvaltiListesi ends as the last one. listeVarmi only ever becomes true
     * here; a missing or empty file leaves both fields as they were.
     */
    private void listeyiYenile() {
        String str;
        FileInputStream fis = null;
        try{
            fis = openFileInput("kahvalti.dat");
            DataInputStream dis = new DataInputStream(fis);
            //onerilen yemekleri cekmek
            while(true){
                str=dis.readUTF();
                if(str.equals(null))break;
                kahvaltiListesi=str;
                listeVarmi=true;
            }
        }catch(EOFException e){
        }catch (Exception e) {
        }
        if(fis!=null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Appends one record and reloads at once, so kahvaltiListesi follows the file while the download
     * runs.
     */
    private void DosyayaYaz(String str)  {
        FileOutputStream fos = null;
        try{
            fos = openFileOutput("kahvalti.dat",MODE_APPEND);
            DataOutputStream dos = new DataOutputStream(fos);
            dos.writeUTF(str);
            listeyiYenile();
        }
        catch (Exception ex){
        }
        finally {
            if(fos!=null) {
                try {
                    fos.close();
                } catch (Exception ex) {

                }
            }
        }
    }
}
